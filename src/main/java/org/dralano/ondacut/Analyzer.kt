/*
 * Samples video frames on the Default dispatcher, runs person detection on each one, and passes
 * the timed detections to RideFinder to get rides. Progress is reported as the fraction of the
 * video's duration reached. With USAR_CODEC false, the codec branch throws at once, and the catch
 * falls back to FrameSampler's retriever path at params.sampleFPS and logs the reason. miniatura
 * takes a single frame at a ride's midpoint.
 */
package org.dralano.ondacut

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.util.Log
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * Roda tudo off-main-thread, reportando progresso normalizado [0,1].
 *
 * O caminho via MediaCodec está desligado (USAR_CODEC); a análise cai no retriever
 * e o logcat registra o motivo.
 */
object Analyzer {
    // Caminho rápido via MediaCodec; desligado.
    const val USAR_CODEC = false

    /**
     * amostras is the number of samples, pessoas the total number of boxes across all samples,
     * segundos the wall-clock analysis time, and backend the detector backend plus the frame
     * method.
     */
    class Resultado(
        val rides: List<Ride>,
        val samples: List<DetectionSample>,
        val amostras: Int,
        val pessoas: Int,
        val backend: String,
        val segundos: Double,
        val videoW: Int,
        val videoH: Int,
        val params: DetectParams,
    )

    suspend fun analisar(
        context: Context,
        uri: Uri,
        yMinFrac: Float,
        yMaxFrac: Float,
        modalidade: Modalidade,
        onProgress: (Double) -> Unit,
    ): Resultado = withContext(Dispatchers.Default) {
        val t0 = System.currentTimeMillis()
        /**
         * The water-band fractions are scaled to detection height; yMinFrac 0.25 and yMaxFrac 0.75
         * map to a quarter and three quarters of Detector.DETECT_H.
         */
        val params = DetectParams(
            waterYMin = (yMinFrac * Detector.DETECT_H).toDouble(), waterYMax = (yMaxFrac * Detector.DETECT_H).toDouble(), modalidade = modalidade,
        )
        val samples = ArrayList<DetectionSample>()
        var pessoas = 0
        var backend = ""
        var w = 0
        var h = 0
        var metodo = "?"
        FrameSampler(context, uri).use { sampler ->
            w = sampler.videoW; h = sampler.videoH
            Detector(context, params).use { det ->
                backend = det.backend
                val dur = sampler.durationSec
                // The coroutine context is captured so the local handle function, called from the
                // sampler's callback, can check for cancellation.
                val ctx = coroutineContext
                fun handle(t: Double, bmp: Bitmap): Boolean {
                    // Throws CancellationException once the coroutine is cancelled, which stops
                    // the frame loop.
                    ctx.ensureActive()
                    val boxes = det.detect(bmp)
                    pessoas += boxes.size
                    samples.add(DetectionSample(t, boxes))
                    // Skipped when the duration is unknown or zero, which avoids dividing by zero.
                    if (dur > 0) onProgress((t / dur).coerceIn(0.0, 1.0))
                    return true
                }
                try {
                    if (!USAR_CODEC) throw IllegalStateException("codec desligado")
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Throwable) {
                    Log.w("OndaCut", "MediaCodec falhou (${e.message}); usando retriever")
                    // Partial results from the failed path are discarded so the retriever pass
                    // does not add duplicate samples or counts.
                    samples.clear(); pessoas = 0
                    sampler.frames(params.sampleFPS) { f -> handle(f.t, f.bitmap) }
                    metodo = "retriever"
                }
            }
        }
        val rides = RideFinder.find(samples, params)
        Resultado(rides, samples, samples.size, pessoas, "$backend · $metodo",
            (System.currentTimeMillis() - t0) / 1000.0, w, h, params)
    }

    /**
     * Returns null on any failure; a ride from 10 to 20 gives a thumbnail at 15.
     */
    fun miniatura(context: Context, uri: Uri, ride: Ride): Bitmap? = try {
        FrameSampler(context, uri).use { it.thumbnail((ride.start + ride.end) / 2) }
    } catch (e: Throwable) { null }
}
