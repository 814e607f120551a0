/*
 * Exports the chosen rides of the track-selection screen's video with the selected track,
 * reporting progress along the way, then switches to the done screen holding the output with the
 * analysis and rides.
 */
package org.dralano.ondacut

import android.content.Context

import androidx.compose.runtime.MutableState

import java.util.concurrent.CancellationException

internal suspend fun appExport(ctx: Context, t: Tela, trilha: Trilha, progresso: MutableState<Double>, tela: MutableState<Tela>)
{
    try
    {
        val saida = Exporter.exportar(
            ctx, (t as Tela.EscolherTrilha).uri, t.rides,
            t.res.samples, t.res.params,
            t.res.videoW, t.res.videoH,
            trilha,
            {
                fracao: Double -> marcarProgresso(progresso, fracao)
            }
        )
        mudarTela(tela, Tela.Pronto(
            t.uri,
            t.res,
            t.rides, saida
        ))
    }
    catch (e: Throwable)
    {
        // Cancellation changes nothing; other errors show a message, falling back to the
        // exception's class name.
        if (e !is CancellationException) mudarTela(tela, Tela.Erro("Não consegui montar o filme: " + (e.message ?: e.javaClass.simpleName)))
    }
}
