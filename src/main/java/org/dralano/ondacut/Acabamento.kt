/*
 * Builds two optional finishing effects for the exported clip: a text overlay with the wave count,
 * total seconds and best seconds, and an audio processor that fades 16-bit PCM to silence at the
 * end. The overlay chooses its text and alpha from each presentation time, appearing in the last
 * four seconds and fading in over half a second. The processor works out each sample's time from a
 * frame counter that persists across queued buffers, so the counter must return to zero on flush
 * and reset.
 */
package org.dralano.ondacut

import android.graphics.Color
import android.text.SpannableString
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.text.style.BackgroundColorSpan
import android.text.style.ForegroundColorSpan
import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.common.audio.BaseAudioProcessor
import androidx.media3.common.OverlaySettings
import androidx.media3.effect.StaticOverlaySettings
import androidx.media3.effect.TextOverlay
import java.nio.ByteBuffer
import kotlin.math.max
import kotlin.math.min

/**
 * Acabamento opcional do vídeo:
 *  - Letreiro: sobreposição de texto (contagem de ondas + tempo total), com fade-in,
 *    desenhada no enquadramento pelo Media3 Effects.
 *  - FadeOut: fade-out no áudio ao fim do clipe.
 */
object Acabamento {

    fun letreiro(ondas: Int, totalSeg: Int, melhorSeg: Int, clipeUs: Long): TextOverlay {
        // For a 10 s clip, inicio is 6_000_000 µs; for a clip shorter than 4 s it clamps to 0, so
        // the overlay is shown from the start.
        val inicio = max(0L, clipeUs - 4_000_000L) // aparece nos últimos 4 s
        val titulo = "🏄 $ondas ${if (ondas == 1) "onda surfada" else "ondas surfadas"}"
        val info = "⏱ ${totalSeg}s no total  ·  🌊 melhor: ${melhorSeg}s"
        val texto = SpannableString("$titulo\n$info\nOndaCut").apply {
            // a, b and c are the end offsets of the three lines; the +1 skips each newline so the
            // size and colour spans cover exactly one line, while the background span covers all
            // of them.
            val a = titulo.length; val b = a + 1 + info.length; val c = b + 1 + "OndaCut".length
            setSpan(AbsoluteSizeSpan(72), 0, a, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            setSpan(ForegroundColorSpan(Color.WHITE), 0, a, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            setSpan(AbsoluteSizeSpan(38), a + 1, b, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            setSpan(ForegroundColorSpan(Color.rgb(179, 191, 204)), a + 1, b, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            setSpan(AbsoluteSizeSpan(26), b + 1, c, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            setSpan(ForegroundColorSpan(Color.rgb(77, 204, 255)), b + 1, c, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            setSpan(BackgroundColorSpan(Color.argb(210, 10, 15, 31)), 0, c, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        // Returned before inicio, so nothing is drawn until the overlay's start time.
        val vazio = SpannableString("")
        return object : TextOverlay() {
            override fun getText(presentationTimeUs: Long): SpannableString =
                if (presentationTimeUs >= inicio) texto else vazio

            override fun getOverlaySettings(presentationTimeUs: Long): OverlaySettings {
                val meio = 500_000.0     // fade-in de 0,5 s
                // 250_000 µs after inicio gives f = 0.5; times before inicio are negative and
                // clamp to 0, so the overlay stays fully transparent.
                val f = ((presentationTimeUs - inicio) / meio).coerceIn(0.0, 1.0)
                return StaticOverlaySettings.Builder().setAlphaScale(min(1f, f.toFloat())).build()
            }
        }
    }

    /**
     * Fade-out de ÁUDIO (16 bits PCM): linear dos frames -> silêncio nos últimos
     * `fadeUs` µs do clipe.
     */
    class FadeOut(private val totalUs: Long, private val fadeUs: Long = 3_000_000) : BaseAudioProcessor() {
        /**
         * Number of whole frames (one sample per channel) seen since the last flush or reset; used
         * to timestamp each sample.
         */
        private var frames = 0L
        private var canais = 1
        private var taxa = 44100

        override fun onConfigure(inputAudioFormat: AudioProcessor.AudioFormat): AudioProcessor.AudioFormat {
            if (inputAudioFormat.encoding != C.ENCODING_PCM_16BIT) {
                throw AudioProcessor.UnhandledAudioFormatException(inputAudioFormat)
            }
            canais = inputAudioFormat.channelCount
            taxa = inputAudioFormat.sampleRate
            return inputAudioFormat
        }

        override fun queueInput(inputBuffer: ByteBuffer) {
            val restante = inputBuffer.remaining()
            if (restante == 0) return
            // The output is the same size as the input because each 16-bit sample is replaced by
            // exactly one scaled sample.
            val saida = replaceOutputBuffer(restante)
            val inicio = totalUs - fadeUs
            var i = 0
            while (inputBuffer.remaining() >= 2) {
                val amostra = inputBuffer.short
                // At taxa 44100, frames = 44100 gives t = 1_000_000 µs.
                val t = frames * 1_000_000L / taxa
                // With totalUs 10 s and fadeUs 3 s, the fade starts at 7 s, and t = 8.5 s gives a
                // gain of 1 − 1.5/3 = 0.5; past totalUs the gain clamps to 0.
                val s = if (t <= inicio) 1.0 else max(0.0, 1.0 - (t - inicio).toDouble() / fadeUs)
                saida.putShort((amostra * s).toInt().coerceIn(-32768, 32767).toShort())
                // frames only advances after every canais samples, so all channels of one frame
                // share the same time and gain.
                if (++i % canais == 0) frames++
            }
            saida.flip()
        }

        /**
         * Counting restarts at zero, so after a flush timestamps are measured from the start
         * again.
         */
        override fun onFlush() { frames = 0L }
        override fun onReset() { frames = 0L }
    }
}
