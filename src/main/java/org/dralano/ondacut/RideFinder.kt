package org.dralano.ondacut

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.sqrt

/**
 * Detecta rides a partir das detecções amostradas: deslocamento horizontal
 * entre amostras consecutivas, mediana por par de amostras (anula o drift da
 * câmera), filtros de velocidade, retidão e variação, gate de faixa de água e
 * gate por trilha. Coordenadas normalizadas por um frame de 1280×720.
 */
internal object RideFinder {

    private const val TETO_JUNCAO = 45.0 // duração máxima (s) de uma ride juntada
    private const val FRAME_W = 1280.0   // largura do frame em px (normalização)
    private const val FRAME_H = 720.0

    private class Pt(val x: Double, val y: Double)

    /** Mediana; com número par de valores, a média dos dois do meio. */
    private fun mediana(v: List<Double>): Double {
        val o = v.sorted()
        val m = o.size / 2
        return if (o.size % 2 == 1) o[m] else (o[m - 1] + o[m]) / 2
    }

    fun find(samples: List<DetectionSample>, p: DetectParams): List<Ride> {
        class Par(val t: Double, val dx: Double, val cy: Double, val cx: Double)
        class Bruto(val dx: Double, val cy: Double, val cx: Double)

        // normaliza: por amostra, posição das caixas aprovadas como fração do frame
        val norm = ArrayList<Pair<Double, List<Pt>>>(samples.size)
        for (s in samples) {
            val pts = ArrayList<Pt>()
            for (sb in s.boxes) {
                // filtro de modalidade pela proporção largura/altura da caixa,
                // mais faixa de água, área máxima e altura da caixa
                val a = sb.w * sb.h
                // A zero height gives ratio 1.0, which passes the ratio check for every modality.
                val r = if (sb.h > 0) sb.w / sb.h else 1.0
                val modalidadeOk = when (p.modalidade) {
                    Modalidade.SURF -> r <= 1.25
                    Modalidade.BODYBOARD -> r >= 0.95 && r <= 1.9
                    Modalidade.AMBOS -> r <= 1.7
                }
                val tamOk = sb.h >= p.minBoxH && sb.h <= p.maxBoxH
                if (sb.midY >= p.waterYMin && sb.midY <= p.waterYMax &&
                    a <= p.maxArea && modalidadeOk && tamOk
                ) {
                    pts.add(Pt(sb.midX / FRAME_W, sb.midY / FRAME_H))
                }
            }
            norm.add(s.t to pts)
        }

        // pares (dx) do casamento mais próximo entre amostras consecutivas
        val maxl = maxOf(0, norm.size - 1)
        val pares = mutableListOf<Par>()
        for (i in 1..maxl) {
            val pa = norm[i - 1].second
            val (t1, pb) = norm[i]
            if (pa.isEmpty() || pb.isEmpty()) continue
            val brutos = mutableListOf<Bruto>()
            for (a in pa) {
                var melhor: Pt? = null
                var cdist = Double.MAX_VALUE
                for (b in pb) {
                    // Vertical distance counts double, so matches stay on roughly the same row.
                    val c = abs(b.x - a.x) + 2.0 * abs(b.y - a.y)
                    if (melhor == null || c < cdist) { melhor = b; cdist = c }
                }
                // Several boxes in pa may pick the same box in pb, because matching here is not
                // one-to-one.
                if (melhor == null || cdist > p.jumpNorm) continue
                brutos.add(Bruto(melhor.x - a.x, melhor.y, melhor.x))
            }
            if (brutos.isEmpty()) continue
            // mediana dos dx (com 3+ casamentos) anula o movimento da câmera
            val med = if (brutos.size >= 3) mediana(brutos.map { it.dx }) else 0.0
            for (b in brutos) pares.add(Par(t1, b.dx - med, b.cy, b.cx))
        }

        // velocidade normalizada pelo passo mediano real de amostragem
        // (sem passo positivo: 1/sampleFPS)
        val passos = (1 until maxOf(norm.size, 1)).map { i -> norm[i].first - norm[i - 1].first }
        val positivos = passos.filter { it > 0 }
        /**
         * The 0.0001 clamp avoids dividing by zero. sampleFPS 2 gives a 0.5 s step.
         */
        val passoMed = if (positivos.isEmpty()) 1.0 / maxOf(p.sampleFPS, 0.0001) else mediana(positivos)

        // amostras quentes: velocidade, sinal do movimento e centro (cy/cx),
        // agrupadas por segundo
        val quente = HashMap<Int, ArrayList<Quente>>()
        for (par in pares) {
            // v is frame widths per second, and Ride.speed scales it by FRAME_W to px/s.
            val v = abs(par.dx) / passoMed
            if (v >= p.vMinNorm && v <= p.vMaxNorm) {
                // toInt truncates toward zero, so t in [3, 4) goes to bin 3.
                val k = par.t.toInt() // bin por segundo
                quente.getOrPut(k) { ArrayList() }
                    .add(Quente(v, if (par.dx > 0) 1.0 else -1.0, par.cy, par.cx))
            }
        }

        val comDetec = norm.filter { it.second.isNotEmpty() }
        val quenteKeys = quente.keys.sorted()

        val rides = mutableListOf<Ride>()
        var i = 0
        /**
         * Keys are whole-second bins, so maxGap is rounded up. A maxGap of 1.5 lets bins 10 and 12
         * join into one run.
         */
        val maxGapSamples = ceil(p.maxGap).toInt()
        while (i < quenteKeys.size) {
            val start = quenteKeys[i]
            var j = i
            while (j + 1 < quenteKeys.size && (quenteKeys[j + 1] - quenteKeys[j]) <= maxGapSamples) j++
            val end = quenteKeys[j]
            i = j + 1
            // Bins are inclusive, so start 10 and end 12 give 3 s.
            val dur = (end - start + 1).toDouble()
            if (dur < p.minDur || dur > p.maxRideDur) continue
            val hot = (start..end).flatMap { quente[it] ?: emptyList() }
            if (hot.isEmpty()) continue
            // retidão: fração do sinal de movimento dominante
            val paraDireita = hot.count { it.sinal > 0 }
            // 7 positive out of 10 gives 0.7, and so does 3 out of 10.
            if (maxOf(paraDireita, hot.size - paraDireita).toDouble() / hot.size < p.minRetidao) continue
            // terceiro quartil da velocidade
            val velPeak = hot.map { it.v }.sorted()
            // This is a lower-index quartile. With 5 speeds the index is (4·0.75).toInt() = 3, the
            // fourth smallest.
            val velq3 = velPeak[((velPeak.size - 1) * 0.75).toInt()]
            if (velq3 < p.burstV) continue
            // GATE DE MERGULHO: em rides longas, o coeficiente de variação da
            // velocidade precisa chegar a cvMin
            if (dur >= p.cvDur) {
                val cv = if (velPeak.size > 1) {
                    val media = velPeak.sum() / velPeak.size
                    if (media > 0) {
                        var soma = 0.0
                        for (v in velPeak) {
                            val dv = v - media
                            soma += dv * dv
                        }
                        // Population standard deviation over the mean. Speeds that are all equal
                        // give cv 0 and fail any positive cvMin.
                        sqrt(soma / velPeak.size) / media
                    } else 0.0
                } else 0.0
                if (cv < p.cvMin) continue
            }
            // mediana de cy além da fração edgeFrac da faixa de água: descarta
            val cyMed = mediana(hot.map { it.cy })
            val yMin = p.waterYMin / FRAME_H
            val yMax = p.waterYMax / FRAME_H
            // Normalized y grows downward. With waterY 200..600 and edgeFrac 0.8 the cut is
            // 520/720 ≈ 0.722.
            if (cyMed >= yMin + p.edgeFrac * (yMax - yMin)) continue
            // gate por trilha: trilha fantasma, ou trilha com passos suficientes
            // mas pouco deslocamento ou subindo no frame (netY ≤ −seaMin),
            // corta a ride. Sem trilha na janela: ride passa.
            val trilha = melhorTrilha(comDetec, start.toDouble(), (end + 1).toDouble(), p)
            val corteBorda = trilha != null &&
                (trilha.phantom ||
                    (trilha.count >= p.trackMinCount &&
                        (trilha.desloc < p.netMinNorm || trilha.netY <= -p.seaMin)))
            if (corteBorda) continue

            // velocidade média em px/s
            var velSum = 0.0
            for (h in hot) velSum += h.v
            val vel = velSum / hot.size
            // Padding is clamped so the ride never starts before 0.
            val s0 = max(0.0, start - p.pad)
            val s1 = (end + 1).toDouble() + p.padEnd
            rides.add(Ride(
                start = s0,
                end = s1,
                speed = vel * FRAME_W,
                cyMed = cyMed * FRAME_H,
                xMed = mediana(hot.map { it.cx }) * FRAME_W, // centro-X mediano
            ))
        }
        return juntaEncostadas(rides, p)
    }

    /**
     * Junta rides encostadas (gap ≤ 2·pad entre fim e início) quando a ride
     * resultante não passa de TETO_JUNCAO segundos.
     */
    private fun juntaEncostadas(rides: List<Ride>, p: DetectParams): List<Ride> {
        if (rides.size <= 1) return rides
        // Merging assumes ascending start, and each ride is compared only with the last output.
        val ord = rides.sortedBy { it.start }
        val out = ArrayList<Ride>()
        out.add(ord[0])
        for (r in ord.drop(1)) {
            val last = out[out.size - 1]
            val gap = r.start - last.end
            // This is the span from the accumulated start to the new end, so a chain of merges is
            // capped at TETO_JUNCAO seconds overall, not per pair.
            val extensao = r.end - last.start
            val mesmoTempo = gap <= 2.0 * p.pad
            val mesmoPerfil = extensao <= TETO_JUNCAO
            if (mesmoTempo && mesmoPerfil) {
                // The merged ride keeps the faster speed but the first ride's cyMed and xMed.
                out[out.size - 1] = Ride(
                    start = last.start,
                    end = maxOf(last.end, r.end),
                    speed = maxOf(last.speed, r.speed),
                    cyMed = last.cyMed, xMed = last.xMed,
                )
            } else out.add(r)
        }
        return out
    }

    /**
     * Resumo de uma trilha: deslocamento líquido (netX, netY), deslocamento
     * total, retidão, número de passos e se é fantasma (phantom).
     */
    internal class Trilha(val netX: Double, val netY: Double, val desloc: Double, val straight: Double, val count: Int, val phantom: Boolean)

    private class Passo(val t: Double, val x: Double, val y: Double)

    private class Quente(val v: Double, val sinal: Double, val cy: Double, val cx: Double)

    /**
     * Agrupa as detecções da janela [s0, s1) em trilhas e devolve a de maior
     * score (retidão × passos ativos), desempate pelo deslocamento. Se só houve
     * trilhas sem passos ativos suficientes, devolve uma trilha phantom.
     */
    private fun melhorTrilha(norm: List<Pair<Double, List<Pt>>>, s0: Double, s1: Double, p: DetectParams): Trilha? {
        class Custo(val c: Double, val ti: Int, val di: Int)

        fun dist(ax: Double, ay: Double, bx: Double, by: Double): Double =
            abs(bx - ax) + 2.0 * abs(by - ay)

        val segs = norm.filter { it.first >= s0 && it.first < s1 }
        /**
         * With fewer than 3 samples no track is judged, and the caller lets the ride through.
         */
        if (segs.size < 3) return null
        // associação gulosa trilha→detecção por custo crescente; a posição
        // prevista usa a velocidade dos dois últimos passos da trilha
        val trilhas = mutableListOf<ArrayList<Passo>>()
        for (p0 in segs[0].second) trilhas.add(arrayListOf(Passo(segs[0].first, p0.x, p0.y)))
        for (seg in segs.drop(1)) {
            val t = seg.first
            val det = seg.second
            val proj = mutableListOf<Pair<Double, Double>?>()
            for (tr in trilhas) {
                val u = tr.last()
                // A stale track gets no projection and stops growing, but it stays in the list and
                // is still scored.
                if (t - u.t > p.maxGap) { proj.add(null); continue }
                if (tr.size >= 2) {
                    val ant = tr[tr.size - 2]
                    // Constant-velocity extrapolation. Previous x 0.40 and last x 0.45 predict
                    // 0.50.
                    proj.add((u.x + (u.x - ant.x)) to (u.y + (u.y - ant.y)))
                } else proj.add(u.x to u.y) // 1 ponto: fica na posição atual
            }
            val pares = mutableListOf<Custo>()
            for ((ti, pr) in proj.withIndex()) {
                if (pr == null) continue
                for ((di, d) in det.withIndex()) pares.add(Custo(dist(pr.first, pr.second, d.x, d.y), ti, di))
            }
            if (pares.size > 1) pares.sortBy { it.c }
            val usTr = HashSet<Int>()
            val usDet = HashSet<Int>()
            for (par in pares) {
                // Each track and each detection is used at most once per sample, taking the
                // cheapest pairs first.
                if (par.ti in usTr || par.di in usDet) continue
                if (par.c > p.trackJump) continue
                trilhas[par.ti].add(Passo(t, det[par.di].x, det[par.di].y))
                usTr.add(par.ti); usDet.add(par.di)
            }
            for ((di, d) in det.withIndex()) {
                // Every unmatched detection opens its own new track.
                if (di !in usDet) trilhas.add(arrayListOf(Passo(t, d.x, d.y)))
            }
        }
        var melhor: Trilha? = null
        var melhorCb = -1.0
        var phantomVisto = false
        for (tr in trilhas) {
            if (tr.size < 3) continue
            // trilha inteira numa borda lateral do frame: ignorada
            val amin = tr.minOf { it.x }
            val amax = tr.maxOf { it.x }
            if (amax <= p.edgeBand || amin >= 1 - p.edgeBand) continue
            // passos ativos: dt em (0, 1] e velocidade entre vMinNorm e velFastMax
            val nHot = (1 until tr.size).count { m ->
                val dt_ = tr[m].t - tr[m - 1].t
                // Steps with dt over 1 s bridge a gap and never count as active.
                dt_ > 0 && dt_ <= 1.0 && abs(tr[m].x - tr[m - 1].x) / dt_ >= p.vMinNorm &&
                    abs(tr[m].x - tr[m - 1].x) / dt_ <= p.velFastMax
            }
            // sem passos ativos suficientes: trilha fantasma
            if (nHot < p.hotSteps) {
                phantomVisto = true
                continue
            }
            val ux = tr[tr.size - 1].x - tr[0].x
            val uy = tr[tr.size - 1].y - tr[0].y
            val desloc = sqrt(ux * ux + uy * uy)
            var percurso = 0.0
            for (m in 1 until tr.size) {
                val ex = tr[m].x - tr[m - 1].x
                val ey = tr[m].y - tr[m - 1].y
                percurso += sqrt(ex * ex + ey * ey)
            }
            // The 1e-6 floor avoids division by zero on a motionless track. Net 0.3 over a path of
            // 0.5 gives 0.6.
            val straight = desloc / max(percurso, 1e-6)
            // score = retidão (mín. 0.05) × passos ativos; empate: maior deslocamento
            val cb = max(straight, 0.05) * nHot
            if (cb > melhorCb || (cb == melhorCb && desloc > (melhor?.desloc ?: 0.0))) {
                melhorCb = cb
                melhor = Trilha(ux, uy, desloc, straight, tr.size, false)
            }
        }
        if (melhor == null && phantomVisto) {
            // The phantom has count 0, so only its phantom flag can cut the ride.
            return Trilha(0.0, 0.0, 0.0, 0.0, 0, true)
        }
        return melhor
    }
}
