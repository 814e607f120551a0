/*
 * Wraps one MediaMetadataRetriever that stays open on the video for the object's whole life. The
 * constructor reads rotation, size and duration once, and frames, thumbnail and
 * frameForCalibration all fetch scaled frames from the same retriever. Callers must close the
 * object, which releases the retriever; Exporter uses it only to read durationSec.
 */
package org.dralano.ondacut

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri

/**
 * Lê quadros do vídeo pelo MediaMetadataRetriever. Os quadros da análise saem em
 * DETECT_W×DETECT_H, a escala que o Detector espera.
 */
class FrameSampler(context: Context, uri: Uri) : AutoCloseable {

    /**
     * t is the time of the frame in seconds.
     */
    class Quadro(val t: Double, val bitmap: Bitmap)

    private val mmr = MediaMetadataRetriever().apply { setDataSource(context, uri) }
    private val rotacao = meta(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)
    private val larg = meta(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
    private val alt = meta(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)

    // tamanho como é exibido (os quadros já vêm girados)
    val videoW: Int = if (rotacao % 180 != 0) alt else larg
    val videoH: Int = if (rotacao % 180 != 0) larg else alt
    /**
     * Milliseconds become seconds; for example, 20 500 ms gives 20.5.
     */
    val durationSec: Double = meta(MediaMetadataRetriever.METADATA_KEY_DURATION) / 1000.0

    /**
     * Missing or non-numeric metadata reads as 0. An unreadable duration therefore makes
     * durationSec 0, and an unreadable rotation leaves width and height unswapped.
     */
    private fun meta(chave: Int): Int = mmr.extractMetadata(chave)?.toIntOrNull() ?: 0

    // o retriever mantém a proporção dentro de w×h
    private fun quadro(t: Double, w: Int, h: Int): Bitmap? =
        mmr.getScaledFrameAtTime((t * 1_000_000).toLong(), MediaMetadataRetriever.OPTION_CLOSEST, w, h)

    /** Entrega os quadros t = 0, 1/fps, ... até a duração; para quando [handler] devolve false. */
    fun frames(fps: Double, handler: (Quadro) -> Boolean) {
        var i = 0
        while (true) {
            // Each time is computed from the index rather than added up, so it does not drift. At
            // fps 2 the times are 0, 0.5, 1.0, and so on, and the last one is the largest that is
            // not above durationSec.
            val t = i++ / fps
            if (t > durationSec) return
            // A frame the retriever cannot produce is skipped. i has already been incremented, so
            // the loop moves on to the next time.
            var bmp = quadro(t, Detector.DETECT_W, Detector.DETECT_H) ?: continue
            // o detector quer o quadro inteiro em DETECT_W×DETECT_H
            if (bmp.width != Detector.DETECT_W || bmp.height != Detector.DETECT_H) {
                bmp = Bitmap.createScaledBitmap(bmp, Detector.DETECT_W, Detector.DETECT_H, true)
            }
            if (!handler(Quadro(t, bmp))) return
        }
    }

    /**
     * The frame is fitted within 320×320 and keeps its aspect ratio, unlike analysis frames, which
     * are forced to exactly DETECT_W×DETECT_H.
     */
    fun thumbnail(t: Double): Bitmap? = quadro(t, 320, 320)

    /** Quadro do meio do vídeo para marcar a faixa de água (frações da altura, como na análise). */
    fun frameForCalibration(): Bitmap? = quadro(durationSec / 2, Detector.DETECT_W, Detector.DETECT_H)

    override fun close() = mmr.release()
}
