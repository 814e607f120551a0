package org.dralano.ondacut

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

/**
 * Lets the captured state be passed where a no-argument function is expected; each call forwards
 * all of it unchanged.
 */
class MainActivityLambda13(
    private val tela: Tela,
    private val scope: CoroutineScope,
    private val yMin: MutableState<Float>,
    private val yMax: MutableState<Float>,
    private val context: Context,
    private val modalidade: MutableState<Modalidade>,
    private val progresso: MutableState<Double>,
    private val telaState: MutableState<Tela>,
    private val extra: MutableState<Any?>,
) : () -> Any
{
    override fun invoke(): Any = mainActivityLambda13(tela = tela, scope, yMin, yMax, context, modalidade, progresso, telaState, extra)
}
