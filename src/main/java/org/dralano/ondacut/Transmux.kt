/*
 * Copies the compressed video track, and the first audio track if there is one, from the included
 * rides into a single MPEG-4 file without decoding, placing the segments back to back. Rides are
 * sorted by start, and each one is read from the keyframe at or before its start up to its end.
 * Sample timestamps are rebased onto a running offset. Progress is reported after each segment as
 * the share of selected duration done. On any failure the partial output is deleted and the error
 * rethrown.
 */
package org.dralano.ondacut

import android.content.Context
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.net.Uri
import java.io.File
import java.nio.ByteBuffer
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

/**
 * Corta o vídeo original nas ondas marcadas SEM re-encode: copia trilha de vídeo + áudio dos
 * trechos escolhidos para um mp4 novo. Várias ondas viram um mp4 só (os cortes vão em sequência).
 */
object Transmux {

    /** @return segundos de vídeo no arquivo de saída. */
    suspend fun cortar(
        context: Context,
        uri: Uri,
        rides: List<Ride>,
        saida: File,
        onProgress: (Double) -> Unit,
    ): Int {
        // Sorting keeps the output in source order even if rides arrive unordered; overlapping
        // rides are copied once per ride.
        val selecionadas = rides.filter { it.included }.sortedBy { it.start }
        require(selecionadas.isNotEmpty()) { "Nenhuma onda marcada" }

        val extractor = MediaExtractor()
        // The extractor is released even when the source or the muxer fails before the copy.
        var muxer: MediaMuxer? = null
        try {
            // If the resolver returns no descriptor, the null falls through to the Context/Uri
            // overload.
            context.contentResolver.openFileDescriptor(uri, "r")?.use { pfd ->
                extractor.setDataSource(pfd.fileDescriptor)
            } ?: extractor.setDataSource(context, uri, null)

            // acha a trilha de vídeo (com rotação de câmera preservada) e a de áudio
            var indiceVideo = -1
            var indiceAudio = -1
            // Only the first video and first audio track are kept; any further tracks are ignored.
            for (i in 0 until extractor.trackCount) {
                val mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME) ?: continue
                if (indiceVideo < 0 && mime.startsWith("video/")) indiceVideo = i
                if (indiceAudio < 0 && mime.startsWith("audio/")) indiceAudio = i
            }
            require(indiceVideo >= 0) { "Vídeo sem trilha de vídeo" }
            val formatoVideo = extractor.getTrackFormat(indiceVideo)
            val formatoAudio = if (indiceAudio >= 0) extractor.getTrackFormat(indiceAudio) else null
            val rotacao = if (formatoVideo.containsKey(MediaFormat.KEY_ROTATION))
                formatoVideo.getInteger(MediaFormat.KEY_ROTATION) else 0

            muxer = MediaMuxer(saida.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            val outVideo = muxer.addTrack(formatoVideo)
            val outAudio = if (formatoAudio != null) muxer.addTrack(formatoAudio) else -1
            // The orientation hint has to be set before start(), so this order must stay.
            if (rotacao != 0) muxer.setOrientationHint(rotacao)
            muxer.start()

            // The buffer must hold the largest single sample of either track.
            val buffer = ByteBuffer.allocate(4 * 1024 * 1024)
            val info = MediaCodec.BufferInfo()
            var duracaoTotalUs = 0L
            // Rides 10.0–12.5 s and 20.0–21.0 s give 3,500,000 µs; clamping to 1 avoids division
            // by zero when every ride has zero length.
            for (r in selecionadas) duracaoTotalUs += ((r.end - r.start) * 1_000_000).toLong()
            duracaoTotalUs = duracaoTotalUs.coerceAtLeast(1L)

            var deslocamentoUs = 0L
            var totalGravadoUs = 0L
            var processadoUs = 0L

            for (ride in selecionadas) {
                val inicioUs = (ride.start * 1_000_000).toLong()
                val fimUs = (ride.end * 1_000_000).toLong()

                extractor.selectTrack(indiceVideo)
                if (indiceAudio >= 0) extractor.selectTrack(indiceAudio)
                // seekTo cai no keyframe anterior; a cópia abaixo começa nele.
                extractor.seekTo(inicioUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)

                // Times are measured from the first sample read, which may be the earlier
                // keyframe, so a segment can run longer than end minus start.
                var primeiroTs = -1L
                var ultimoTs = 0L
                while (true) {
                    coroutineContext.ensureActive()
                    info.offset = 0
                    info.size = extractor.readSampleData(buffer, 0)
                    if (info.size < 0) break
                    val tsAbsoluto = extractor.sampleTime
                    // Samples arrive interleaved by time, so the first sample past the end on
                    // either track ends the segment.
                    if (tsAbsoluto > fimUs) break
                    if (primeiroTs < 0) primeiroTs = tsAbsoluto
                    val trilha = extractor.sampleTrackIndex
                    ultimoTs = tsAbsoluto - primeiroTs
                    info.presentationTimeUs = deslocamentoUs + ultimoTs
                    info.flags = if (extractor.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC != 0)
                        MediaCodec.BUFFER_FLAG_KEY_FRAME else 0
                    muxer.writeSampleData(
                        if (trilha == indiceVideo) outVideo else outAudio, buffer, info
                    )
                    extractor.advance()
                }
                extractor.unselectTrack(indiceVideo)
                if (indiceAudio >= 0) extractor.unselectTrack(indiceAudio)

                // próxima onda começa depois desta + folga de uma frame
                deslocamentoUs += ultimoTs + 33_000L
                // The reported duration sums only each segment's span up to its last sample,
                // leaves out the gaps, and is truncated to whole seconds on return.
                totalGravadoUs += ultimoTs

                // Progress counts the requested span, not the copied span, so it ends at exactly
                // 1.0.
                processadoUs += fimUs - inicioUs
                onProgress((processadoUs.toDouble() / duracaoTotalUs).coerceIn(0.0, 1.0))
            }
            muxer.stop()
            return (totalGravadoUs / 1_000_000).toInt()
        } catch (t: Throwable) {
            // Cancellation from ensureActive is caught here too, so a cancelled cut leaves no
            // partial file.
            saida.delete()
            throw t
        } finally {
            // runCatching lets the extractor be released even if releasing the muxer throws.
            runCatching { muxer?.release() }
            extractor.release()
        }
    }
}
