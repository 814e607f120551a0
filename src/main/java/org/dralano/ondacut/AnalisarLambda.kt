/*
 * Bundles the Calibrar screen, the coroutine scope and App's shared state holders into one
 * function object, which App passes to Calibrar as its analisar callback.
 */
package org.dralano.ondacut

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

/**
 * Lets the captured state be passed where a no-argument function is expected; each call forwards
 * all of it unchanged.
 */
class AnalisarLambda(
    private val tela: Tela,
    private val scope: CoroutineScope,
    private val yMin: MutableState<Float>,
    private val yMax: MutableState<Float>,
    private val context: Context,
    private val modalidade: MutableState<Modalidade>,
    private val progresso: MutableState<Double>,
    private val telaState: MutableState<Tela>,
    private val job: MutableState<Any?>,
) : () -> Any
{
    // Each call starts a new analysis. iniciarAnalise also writes the returned Job into job, so a
    // later call replaces the stored job.
    override fun invoke(): Any = iniciarAnalise(tela, scope, yMin, yMax, context, modalidade, progresso, telaState, job)
}
