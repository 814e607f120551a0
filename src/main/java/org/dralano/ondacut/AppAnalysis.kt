/*
 * Analyzes the calibration screen's video with the chosen bounds and mode, passes each progress
 * fraction to a shared state, then switches to the waves screen with the result.
 */
package org.dralano.ondacut

import android.content.Context

import androidx.compose.runtime.MutableState

import java.util.concurrent.CancellationException

internal suspend fun appAnalysis(ctx: Context, t: Tela, yMin: MutableState<Float>, yMax: MutableState<Float>, modalidade: MutableState<Modalidade>, progresso: MutableState<Double>, tela: MutableState<Tela>)
{
    try
    {
        val res = Analyzer.analisar(
            ctx, (t as Tela.Calibrar).uri, lerYMin(yMin), lerYMax(yMax),
            lerModalidade(modalidade),
            {
                fracao: Double -> marcarProgresso(progresso, fracao)
            }
            )
        mudarTela(tela, Tela.Ondas(
            t.uri,
            res
        ))
    }
    catch (e: Throwable)
    {
        // Cancellation leaves the screen as it is; other failures show an error.
        if (e !is CancellationException) mudarTela(tela, Tela.Erro(e.message ?: "erro na análise"))
    }
}
