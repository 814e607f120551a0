/*
 * Builds the final movie in two stages. First, Transmux.cortar writes the included rides into a
 * temporary mp4 in the cache, on the IO dispatcher. Then transformar exports a Media3 Composition
 * on the main thread: the cut clip with fade and overlay effects, plus an optional looping music
 * sequence. Progress from both stages is mapped onto one 0..1 scale, and the first 30% belongs to
 * the cut. The temporary cut is removed in a finally block, and the output file is deleted when
 * any step throws.
 */
package org.dralano.ondacut

import android.content.Context
import android.net.Uri
import androidx.media3.common.MediaItem
import androidx.media3.datasource.RawResourceDataSource
import androidx.media3.effect.OverlayEffect
import androidx.media3.transformer.Composition
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.EditedMediaItemSequence
import androidx.media3.transformer.Effects
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.ProgressHolder
import androidx.media3.transformer.Transformer
import java.io.File
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Monta o filme: Transmux corta as ondas marcadas num mp4 temporário; o Media3 Transformer
 * põe o letreiro, o fade-out do áudio e a trilha escolhida.
 */
object Exporter {
    // parte do progresso que cabe ao corte
    private const val FRACAO_CORTE = 0.3

    /**
     * Returned on success: the exported file and the total seconds that Transmux reported for the
     * cut.
     */
    class Resultado(val arquivo: File, val segundos: Int)

    suspend fun exportar(
        context: Context,
        uri: Uri,
        rides: List<Ride>,
        samples: List<DetectionSample>,
        params: DetectParams,
        videoW: Int,
        videoH: Int,
        trilha: Trilha,
        onProgress: (Double) -> Unit,
    ): Resultado {
        /**
         * The same path is used on every export, and the finally block removes it after each run.
         */
        val corte = File(context.cacheDir, "corte.mp4")
        // a pasta que xml/file_paths.xml compartilha
        val saida = File(File(context.filesDir, "filmes").apply { mkdirs() }, "ondacut_${System.currentTimeMillis()}.mp4")
        try {
            val totalSeg = withContext(Dispatchers.IO) {
                // Cut progress p in 0..1 is shown as p × 0.3. For example, halfway through the cut
                // shows 0.15.
                Transmux.cortar(context, uri, rides, corte) { onProgress(it * FRACAO_CORTE) }
            }
            // The clip length is read back from the cut file itself, in microseconds. For example,
            // 6.2 s gives 6_200_000, and this value sets the timing of both the fade and the
            // overlay.
            val clipeUs = FrameSampler(context, Uri.fromFile(corte)).use { (it.durationSec * 1_000_000).toLong() }
            val incluidas = rides.filter { it.included }
            // The length of the longest included ride is truncated to whole seconds by toInt.
            val letreiro = Acabamento.letreiro(incluidas.size, totalSeg, incluidas.maxOf { it.duration }.toInt(), clipeUs)
            val clipe = EditedMediaItem.Builder(MediaItem.fromUri(Uri.fromFile(corte)))
                .setEffects(Effects(listOf(Acabamento.FadeOut(clipeUs)), listOf(OverlayEffect(listOf(letreiro)))))
                .build()
            val sequencias = mutableListOf(EditedMediaItemSequence.Builder(clipe).build())
            // Without a music file the composition holds only the clip sequence, which keeps its
            // own sound.
            if (trilha.arquivo != null) {
                // The track is looked up by resource name in res/raw. getIdentifier returns 0 when
                // no resource has that name.
                val id = context.resources.getIdentifier(trilha.arquivo, "raw", context.packageName)
                // Only the audio of the raw resource is used; its video is removed.
                val musica = EditedMediaItem.Builder(MediaItem.fromUri(RawResourceDataSource.buildRawResourceUri(id)))
                    .setRemoveVideo(true).build()
                // a música se repete até o fim do clipe e é mixada com o som dele
                sequencias += EditedMediaItemSequence.Builder(musica).setIsLooping(true).build()
            }
            // The Transformer is built, started and polled inside transformar on Main, so all its
            // calls and listener callbacks happen on that one thread.
            withContext(Dispatchers.Main) { transformar(context, Composition.Builder(sequencias).build(), saida, onProgress) }
            // totalSeg comes from the cut stage, not from the final file.
            return Resultado(saida, totalSeg)
        } catch (t: Throwable) {
            // A partial output is deleted on any failure, including coroutine cancellation. The
            // exception is then rethrown, so the caller sees the original one.
            saida.delete()
            throw t
        } finally {
            corte.delete()
        }
    }

    /** Roda o Transformer na thread principal; cancelar a coroutine cancela a exportação. */
    private suspend fun transformar(context: Context, composicao: Composition, saida: File, onProgress: (Double) -> Unit) {
        // Completed by the listener. Its state is both the loop condition and the result that is
        // awaited.
        val fim = CompletableDeferred<Unit>()
        val transformer = Transformer.Builder(context).addListener(object : Transformer.Listener {
            override fun onCompleted(composition: Composition, exportResult: ExportResult) { fim.complete(Unit) }
            override fun onError(composition: Composition, exportResult: ExportResult, exportException: ExportException) {
                fim.completeExceptionally(exportException)
            }
        }).build()
        transformer.start(composicao, saida.absolutePath)
        try {
            val holder = ProgressHolder()
            // Polls every 200 ms until the listener completes or fails fim. For example, a
            // Transformer at 50% is reported as 0.3 + 0.7 × 0.5 = 0.65.
            while (fim.isActive) {
                if (transformer.getProgress(holder) == Transformer.PROGRESS_STATE_AVAILABLE) {
                    onProgress(FRACAO_CORTE + (1 - FRACAO_CORTE) * holder.progress / 100.0)
                }
                delay(200)
            }
            // Returns normally on completion, or rethrows the ExportException passed to onError.
            fim.await()
        } finally {
            // fim is still active only if the loop was left early, which happens when the
            // coroutine was cancelled during delay. Only then is the Transformer stopped.
            if (fim.isActive) transformer.cancel()
        }
    }
}
