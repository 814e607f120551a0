// Stand-in do decodificador de vídeo do telefone atrás do MediaMetadataRetriever: os quadros e os
// metadados vêm do arquivo real atrás do uri, decodificados pelo ffmpeg/ffprobe (pacote ffmpeg do Debian).
package org.dralano.ondacut.stubs

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import kotlin.math.min
import kotlin.math.roundToInt

@Implements(MediaMetadataRetriever::class)
class ShadowRetriever {
    private var arquivo = ""
    private var meta = emptyMap<Int, String>()

    private fun rodar(vararg cmd: String): ByteArray {
        val p = ProcessBuilder(*cmd).redirectError(ProcessBuilder.Redirect.DISCARD).start()
        val saida = p.inputStream.readBytes()
        require(p.waitFor() == 0) { "setDataSource failed: ${cmd.last()}" }
        return saida
    }

    @Implementation
    fun setDataSource(path: String) {
        val campos = String(rodar("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries",
            "format=duration:stream=width,height:stream_side_data=rotation", "-of", "default=nw=1", path))
            .lines().filter { '=' in it }.associate { it.substringBefore('=') to it.substringAfter('=') }
        require("width" in campos) { "setDataSource failed: sem vídeo" }
        arquivo = path
        val rot = campos["rotation"]?.toDoubleOrNull()?.toInt() ?: 0
        meta = mapOf(
            MediaMetadataRetriever.METADATA_KEY_DURATION to ((campos["duration"]!!.toDouble() * 1000).roundToInt()).toString(),
            MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH to campos["width"]!!,
            MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT to campos["height"]!!,
            // o ffprobe dá a rotação anti-horária; o Android, horária
            MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION to ((360 - rot) % 360).toString(),
        )
    }

    @Implementation
    fun setDataSource(context: Context, uri: Uri) {
        // Only file uris work here; the platform also opens content uris, which make this stub
        // throw.
        require(uri.scheme == "file") { "setDataSource failed: $uri" }
        setDataSource(uri.path!!)
    }

    /**
     * Only duration, width, height and rotation are set here; other keys give null, unlike the
     * platform.
     */
    @Implementation
    fun extractMetadata(keyCode: Int): String? = meta[keyCode]

    // tamanho exibido (os quadros saem girados, como no telefone)
    private fun exibido(): Pair<Int, Int> {
        val w = meta[MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH]!!.toInt()
        val h = meta[MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT]!!.toInt()
        return if (meta[MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION]!!.toInt() % 180 != 0) h to w else w to h
    }

    /** O quadro mais próximo de [timeUs] (o primeiro a partir dele; depois do fim, o último), em w×h. */
    private fun quadro(timeUs: Long, w: Int, h: Int): Bitmap? {
        fun ffmpeg(busca: String, tempo: String, vararg saida: String) = rodar("ffmpeg", "-v", "error", busca, tempo,
            "-i", arquivo, *saida, "-vf", "scale=$w:$h", "-f", "rawvideo", "-pix_fmt", "rgba", "pipe:1")
        val n = w * h * 4
        var rgba = ffmpeg("-ss", "%.6f".format(java.util.Locale.ROOT, timeUs / 1e6), "-frames:v", "1")
        if (rgba.size < n) rgba = ffmpeg("-sseof", "-1")
        if (rgba.size < n) return null
        val base = rgba.size - n
        val px = IntArray(w * h) { i ->
            val o = base + i * 4
            (rgba[o + 3].toInt() and 0xFF shl 24) or (rgba[o].toInt() and 0xFF shl 16) or
                (rgba[o + 1].toInt() and 0xFF shl 8) or (rgba[o + 2].toInt() and 0xFF)
        }
        return Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888)
    }

    /**
     * option is ignored here, while the platform uses it to choose the previous, next or closest
     * sync frame, or the closest frame.
     */
    @Implementation
    fun getFrameAtTime(timeUs: Long, option: Int): Bitmap? = exibido().let { (w, h) -> quadro(timeUs, w, h) }

    /** Como no telefone, mantém a proporção dentro de dstWidth×dstHeight. */
    @Implementation
    fun getScaledFrameAtTime(timeUs: Long, option: Int, dstWidth: Int, dstHeight: Int): Bitmap? {
        val (w, h) = exibido()
        val s = min(dstWidth.toDouble() / w, dstHeight.toDouble() / h)
        return quadro(timeUs, (w * s).roundToInt(), (h * s).roundToInt())
    }

    @Implementation
    fun release() {}
}
