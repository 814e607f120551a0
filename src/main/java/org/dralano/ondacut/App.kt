/*
 * Holds the app's navigation state and the settings shared between screens, and shows the
 * composable that matches the current Tela. Screens move on only through callbacks that call ir.
 * The analysis and export coroutines run in a scope tied to App's composition. Their Job is kept
 * in job, so the waiting screen's Cancelar can cancel it and switch back. calibrar remembers the
 * last Calibrar screen, so that both a cancelled analysis and the back button on Ondas return to
 * it. The small top-level helpers let code outside composition read and write these states.
 */
package org.dralano.ondacut

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// Acessos ao estado do App usados fora da composição.
internal fun mudarTela(tela: MutableState<Tela>, nova: Tela) { tela.value = nova }
internal fun lerYMin(yMin: MutableState<Float>): Float = yMin.value
internal fun lerYMax(yMax: MutableState<Float>): Float = yMax.value
internal fun lerModalidade(modalidade: MutableState<Modalidade>): Modalidade = modalidade.value
internal fun marcarProgresso(progresso: MutableState<Double>, fracao: Double) { progresso.value = fracao }
internal fun lerRides(rides: MutableState<List<Ride>>): List<Ride> = rides.value
internal fun gravarRides(rides: MutableState<List<Ride>>, lista: List<Ride>) { rides.value = lista }

/** "Analisar": mostra Tela.Analisando e roda a análise em [scope]; guarda o job em [job] para o Cancelar. */
internal fun iniciarAnalise(
    tela: Tela, scope: CoroutineScope, yMin: MutableState<Float>, yMax: MutableState<Float>, context: Context,
    modalidade: MutableState<Modalidade>, progresso: MutableState<Double>, telaState: MutableState<Tela>, job: MutableState<Any?>,
): Any {
    // The fraction is reset first, so the waiting screen does not start at the previous run's
    // value.
    progresso.value = 0.0
    // Precondition: tela must be a Tela.Calibrar, otherwise the cast throws ClassCastException.
    // App only builds AnalisarLambda in its Calibrar branch.
    mudarTela(telaState, Tela.Analisando((tela as Tela.Calibrar).uri))
    // The Job is stored before this returns and before the coroutine first runs, so Cancelar finds
    // it as soon as the waiting screen shows.
    return scope.launch { appAnalysis(context, tela, yMin, yMax, modalidade, progresso, telaState) }.also { job.value = it }
}

@Composable
fun App() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val tela = remember { mutableStateOf<Tela>(Tela.Inicio) }
    // faixa de água padrão do DetectParams, em fração da altura do quadro
    val yMin = remember { mutableStateOf((DetectParams().waterYMin / Detector.DETECT_H).toFloat()) }
    // Both values are remembered for the life of App, so edits made on Calibrar survive a
    // cancelled analysis or a return from Ondas.
    val yMax = remember { mutableStateOf((DetectParams().waterYMax / Detector.DETECT_H).toFloat()) }
    val modalidade = remember { mutableStateOf(Modalidade.SURF) }
    val progresso = remember { mutableStateOf(0.0) }
    // Typed Any? because it stores whatever iniciarAnalise returns. cancelar casts it back to Job
    // and does nothing when the value is null or not a Job.
    val job = remember { mutableStateOf<Any?>(null) }
    // a calibração do vídeo atual, para onde voltam a análise cancelada e as ondas
    val calibrar = remember { mutableStateOf<Tela>(Tela.Inicio) }
    fun ir(nova: Tela) = mudarTela(tela, nova)
    fun cancelar(volta: Tela) { (job.value as? Job)?.cancel(); ir(volta) }

    // t is the smart-cast screen, so each branch reads its own fields such as uri, res and rides.
    when (val t = tela.value) {
        // Only a Calibrar destination is stored in calibrar. A move to Erro leaves the previous
        // value in place.
        Tela.Inicio -> Inicio { nova -> if (nova is Tela.Calibrar) calibrar.value = nova; ir(nova) }
        is Tela.Calibrar -> Calibrar(t, yMin, yMax, modalidade, { ir(Tela.Inicio) },
            AnalisarLambda(t, scope, yMin, yMax, ctx, modalidade, progresso, tela, job))
        is Tela.Analisando -> Espera("Procurando ondas", "Lendo o vídeo quadro a quadro", progresso.value) { cancelar(calibrar.value) }
        is Tela.Ondas -> Ondas(t, { ir(calibrar.value) }) { rides -> ir(Tela.EscolherTrilha(t.uri, t.res, rides)) }
        is Tela.EscolherTrilha -> EscolherTrilha(t, { ir(Tela.Ondas(t.uri, t.res)) }) { trilha ->
            progresso.value = 0.0
            // The screen switches before the launch, and the new Job replaces the analysis Job in
            // job.
            ir(Tela.Exportando(t.uri, t.res, t.rides))
            job.value = scope.launch { appExport(ctx, t, trilha, progresso, tela) }
        }
        is Tela.Exportando -> Espera("Montando o filme", "Cortando as ondas e pondo a trilha", progresso.value) {
            // Cancelling an export goes back to track choice with the same rides, not to Calibrar.
            cancelar(Tela.EscolherTrilha(t.uri, t.res, t.rides))
        }
        is Tela.Pronto -> Pronto(t) { ir(Tela.Inicio) }
        is Tela.Erro -> Erro(t.msg) { ir(Tela.Inicio) }
    }
}
