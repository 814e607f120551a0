/*
 * Unit tests of RideFinder.find on synthetic detections. amostras builds 4 Hz samples with one
 * moving box between t0 and t1, juntas merges two such tracks sample by sample, and vaiVolta makes
 * paths whose speed alternates. Each test varies one property against DetectParams and counts the
 * rides found: box shape, position in the band, duration, speed variation, direction, vertical
 * drift or the gap between rides.
 */
package org.dralano.ondacut

import kotlin.math.floor
import org.junit.Assert.assertEquals
import org.junit.Test

class RideFinderTest {
    /** Amostras a 4 Hz de 0 a [dur] s; entre t0 e t1 uma caixa w×h com centro em (x(s), y(s)), s = t - t0. */
    private fun amostras(
        t0: Double = 3.0, t1: Double = 11.0, dur: Double = 20.0, w: Double = 16.0, h: Double = 32.0,
        y: (Double) -> Double = { 350.0 }, x: (Double) -> Double = { 200 + 40 * it },
    ) = (0..(dur * 4).toInt()).map { i ->
        val t = i / 4.0
        val s = t - t0
        DetectionSample(t, if (t in t0..t1) listOf(Box(x(s) - w / 2, y(s) - h / 2, w, h)) else emptyList())
    }

    /**
     * zip pairs the samples by index, so both lists must use the same dur. Each merged sample
     * holds the boxes of both tracks.
     */
    private fun juntas(a: List<DetectionSample>, b: List<DetectionSample>) = a.zip(b) { p, q -> DetectionSample(p.t, p.boxes + q.boxes) }

    private fun n(amostras: List<DetectionSample>, p: DetectParams = DetectParams()) = RideFinder.find(amostras, p).size

    /** Posição que alterna a cada segundo entre as velocidades [ida] e [volta] (px/s). */
    private fun vaiVolta(ida: Double, volta: Double): (Double) -> Double = { s ->
        val k = floor(s).toInt()
        val fr = s - k
        200 + (k / 2) * (ida + volta) + (if (k % 2 == 0) ida * fr else ida + volta * fr)
    }

    @Test
    fun filtrosDeCaixa() {
        // The default track, 8 s at 40 px/s at y 350 with a 16×32 box, yields exactly one ride.
        assertEquals(1, n(amostras()))
        // proporção 1,5: só surf recusa; 1,8: só bodyboard aceita
        for ((w, esperadas) in listOf(30.0 to listOf(0, 1, 1), 36.0 to listOf(0, 1, 0))) {
            // Results follow the entry order SURF, BODYBOARD, AMBOS, which is the order of the
            // expected lists.
            val obtidas = Modalidade.entries.map { n(amostras(w = w, h = 20.0), DetectParams(modalidade = it)) }
            assertEquals("largura $w", esperadas, obtidas)
        }
        assertEquals(0, n(amostras(y = { 300.0 })))      // fora da faixa de água
        assertEquals(0, n(amostras(y = { 390.0 })))      // na beira de baixo da faixa (edgeFrac)
        assertEquals(0, n(amostras(h = 60.0)))           // alta demais
    }

    @Test
    fun duracaoVariacaoERetidao() {
        assertEquals(0, n(amostras(t1 = 6.0)))           // curta demais
        // velocidade variando (25 e 55 px/s): passa o gate de variação em 20 s, não em 35 s (longa demais)
        assertEquals(1, n(amostras(t1 = 23.0, dur = 30.0, x = vaiVolta(25.0, 55.0))))
        assertEquals(0, n(amostras(t1 = 38.0, dur = 45.0, x = vaiVolta(25.0, 55.0))))
        // velocidade constante por 20 s: sem variação, é descartada
        assertEquals(0, n(amostras(t1 = 23.0, dur = 30.0)))
        // vai a 40 px/s e volta a 20 px/s: anda 80 px, mas sem direção dominante
        assertEquals(0, n(amostras(x = vaiVolta(40.0, -20.0))))
    }

    @Test
    fun juntaRidesProximas() {
        // Tracks at 2–8 s and 12–18 s merge into one ride reported as 0–24 s, which includes the
        // padding at both ends. When the second track is at 25–31 s instead, the gap keeps them as
        // two rides.
        val perto = RideFinder.find(juntas(amostras(2.0, 8.0, 30.0), amostras(12.0, 18.0, 30.0)), DetectParams())
        assertEquals(1, perto.size)
        assertEquals(0.0, perto[0].start, 1e-9)
        assertEquals(24.0, perto[0].end, 1e-9)
        assertEquals(2, n(juntas(amostras(2.0, 8.0, 40.0), amostras(25.0, 31.0, 40.0))))
    }

    @Test
    fun gateDeTrilhaCortaQuemSobeNoQuadro() {
        // corre para a direita subindo 8 px/s: a trilha sobe mais que seaMin
        assertEquals(0, n(amostras(y = { 386 - 8 * it })))
    }
}
