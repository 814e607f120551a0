/*
 * Tests each export piece on its own: Transmux.cortar joining the included rides,
 * Acabamento.FadeOut as an audio processor fed a hand-built PCM buffer, and the timing and text of
 * the Acabamento.letreiro overlay.
 */
package org.dralano.ondacut

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ExportTest {
    private val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()

    /**
     * True when the low byte of the pixel at (x, 350), which is the blue channel in ARGB, is below
     * 80.
     */
    private fun escuro(q: Bitmap, x: Int) = (q.getPixel(x, 350) and 0xFF) < 80

    @Test
    fun cortarJuntaAsOndasMarcadasEmOrdem() {
        val saida = File("target/corte_teste.mp4").apply { delete() }
        // The rides are given out of order with the middle one excluded. The cut must therefore
        // contain 2–5 s and then 9–12 s, 6 s in total.
        val rides = listOf(
            Ride(start = 9.0, end = 12.0, speed = 0.0, cyMed = 0.0),
            Ride(start = 5.0, end = 8.0, speed = 0.0, cyMed = 0.0, included = false),
            Ride(start = 2.0, end = 5.0, speed = 0.0, cyMed = 0.0),
        )
        val progresso = ArrayList<Double>()
        val seg = runBlocking { Transmux.cortar(ctx, Uri.fromFile(Videos.surfista), rides, saida) { progresso.add(it) } }
        // Two included rides produce exactly two reports, 0.5 and 1.0.
        assertEquals(listOf(0.5, 1.0), progresso)
        val mmr = MediaMetadataRetriever().apply { setDataSource(saida.path) }
        val durMs = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)!!.toLong()
        // Accepts 5.8–6.4 s around the expected 6 s.
        assertTrue("duração $durMs ms", durMs in 5800L..6400L)
        // seg must equal the whole seconds of the file's duration.
        assertEquals(durMs / 1000, seg.toLong())
        // 1,5 s do filme = 3,5 s do vídeo (surfista em x 220); 4,5 s ≈ 10,5 s (surfista em x 500)
        val q1 = mmr.getFrameAtTime(1_500_000, MediaMetadataRetriever.OPTION_CLOSEST)!!
        val q2 = mmr.getFrameAtTime(4_500_000, MediaMetadataRetriever.OPTION_CLOSEST)!!
        assertTrue(escuro(q1, 228) && !escuro(q1, 508))
        assertTrue(escuro(q2, 508) && !escuro(q2, 228))
    }

    @Test
    fun fadeOutBaixaOsDoisCanaisJuntos() {
        // 2 s de PCM estéreo a 1000 Hz, fade no último segundo
        val fade = Acabamento.FadeOut(totalUs = 2_000_000, fadeUs = 1_000_000)
        // At 1000 Hz, 2 channels and 16 bits, 2000 frames last 2 s and fill 8000 bytes.
        fade.configure(AudioProcessor.AudioFormat(1000, 2, C.ENCODING_PCM_16BIT))
        fade.flush()
        val entrada = ByteBuffer.allocateDirect(2000 * 2 * 2).order(ByteOrder.nativeOrder())
        // Every frame has left +10000 and right −10000, so both channels must scale by the same
        // gain.
        repeat(2000) { entrada.putShort(10000).putShort(-10000) }
        entrada.flip()
        fade.queueInput(entrada)
        val s = fade.output.asShortBuffer()
        // All 4000 samples come out from this single queueInput call.
        assertEquals(4000, s.remaining())
        // Frames 0 and 1000 are at or before the fade start (gain 1), frame 1500 is halfway
        // through (0.5) and frame 1999 is at the end (about 0.001). Index quadro × 2 is the left
        // sample and +1 the right.
        for ((quadro, ganho) in listOf(0 to 1.0, 1000 to 1.0, 1500 to 0.5, 1999 to 0.001)) {
            assertEquals((10000 * ganho), s.get(quadro * 2).toDouble(), 2.0)
            assertEquals((-10000 * ganho), s.get(quadro * 2 + 1).toDouble(), 2.0)
        }
    }

    @Test
    fun letreiroApareceNosUltimosQuatroSegundos() {
        val l = Acabamento.letreiro(ondas = 2, totalSeg = 7, melhorSeg = 4, clipeUs = 10_000_000)
        // With a 10 s clip the text is empty before 6 s and complete from 6_000_000 µs. The alpha
        // is 0 at 5 s, 0.5 at 6.25 s and 1 at 9 s.
        assertEquals("", l.getText(5_999_999).toString())
        assertEquals("🏄 2 ondas surfadas\n⏱ 7s no total  ·  🌊 melhor: 4s\nOndaCut", l.getText(6_000_000).toString())
        assertEquals(0f, l.getOverlaySettings(5_000_000).alphaScale, 1e-6f)
        assertEquals(0.5f, l.getOverlaySettings(6_250_000).alphaScale, 1e-6f)
        assertEquals(1f, l.getOverlaySettings(9_000_000).alphaScale, 1e-6f)
        // clipe curto: aparece desde o início; uma onda, no singular
        val curto = Acabamento.letreiro(1, 3, 3, 3_000_000)
        // A 3 s clip is shorter than the 4 s window, so the text is already present at time 0.
        assertTrue(curto.getText(0).startsWith("🏄 1 onda surfada\n"))
    }
}
