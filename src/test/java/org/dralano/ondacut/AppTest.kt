/*
 * UI tests that drive MainActivity under Robolectric. escolher answers the system picker through
 * the shadow of the started activity, and espera polls the semantics tree until a matcher appears.
 * Each test walks one path through the screens: the start page, calibration, analysis with
 * progress, toggling rides, choosing a track, the error screen and cancelling.
 */
package org.dralano.ondacut

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @get:Rule
    val regra = createAndroidComposeRule<MainActivity>()

    /**
     * Waits up to ms (60 s by default) for at least one matching node, and throws
     * ComposeTimeoutException otherwise.
     */
    private fun espera(matcher: SemanticsMatcher, ms: Long = 60_000) =
        regra.waitUntil(ms) { regra.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    /** Toca em "Escolher vídeo" e responde o seletor do sistema com [arquivo]. */
    private fun escolher(arquivo: File) {
        regra.onNodeWithText("Escolher vídeo").performClick()
        val atividade = shadowOf(regra.activity)
        // Takes the intent launched by the GetContent contract and replies to it as if the user
        // had picked the file.
        val pedido = atividade.nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pedido.intent.action)
        atividade.receiveResult(pedido.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(arquivo)))
    }

    private fun analisar() {
        escolher(Videos.surfista)
        espera(hasText("Analisar"))
        regra.onNodeWithText("Analisar").performClick()
    }

    @Test
    fun inicioMostraOTituloEOBotao() {
        regra.onNodeWithText("OndaCut").assertIsDisplayed()
        regra.onNodeWithText("Escolher vídeo").assertIsDisplayed()
    }

    @Test
    fun escolherVideoLevaACalibrar() {
        escolher(Videos.surfista)
        espera(hasText("Onde as ondas quebram?"))
        // Checks that SURF is the mode selected by default.
        regra.onNodeWithText("Surf").assertIsSelected()
        regra.onNodeWithText("Analisar").assertIsDisplayed()
    }

    @Test
    fun arquivoQueNaoEVideoDaErroEVolta() {
        // An .mp4 file that holds only text, so reading a frame fails and Inicio shows its error
        // message.
        escolher(File("target/nao_video.mp4").apply { writeText("isto não é vídeo") })
        espera(hasText("Não consegui ler esse vídeo."))
        regra.onNodeWithText("Voltar ao início").performClick()
        regra.onNodeWithText("Escolher vídeo").assertIsDisplayed()
    }

    @Test
    fun analisarMostraProgressoEChegaAsOndas() {
        analisar()
        regra.onNodeWithText("Procurando ondas").assertIsDisplayed()
        // Waits for a percentage text that is not 0%, so progress must actually have moved.
        espera(hasText("%", substring = true) and !hasText("0%"))
        espera(hasText("Escolha as ondas"))
        regra.onNodeWithText("1 ondas", ignoreCase = true).assertIsDisplayed()
        regra.onNode(isToggleable()).assertIsDisplayed()
    }

    @Test
    fun ondaDesligadaSegueParaATrilhaEOFilmeSemOndaDaErro() {
        analisar()
        espera(hasText("Escolha as ondas"))
        // Switching off the only ride leaves no ride included.
        regra.onNode(isToggleable()).performClick().assertIsOff()
        regra.onNodeWithText("Escolher a trilha").performClick()
        regra.onNodeWithText("0 ondas no filme").assertIsDisplayed()
        regra.onNodeWithText("Chill").performClick()
        regra.onNodeWithText("Chill").assertIsSelected()
        regra.onNodeWithText("Montar o filme").performClick()
        // An export with no included ride must end on the error screen with this message instead
        // of a movie.
        espera(hasText("Não consegui montar o filme: Nenhuma onda marcada"))
    }

    @Test
    fun cancelarParaAAnalise() {
        analisar()
        // Cancels right after the start. Analisar must be visible at once, because cancelar
        // switches screens synchronously.
        regra.onNodeWithText("Cancelar").performClick()
        regra.onNodeWithText("Analisar").assertIsDisplayed()
        // sem o cancelamento a análise terminaria e abriria as ondas
        try {
            // A timeout here is the passing outcome, and reaching the Ondas screen within 25 s
            // fails the test.
            espera(hasText("Escolha as ondas"), 25_000)
            throw AssertionError("a análise cancelada chegou às ondas")
        } catch (e: ComposeTimeoutException) {
        }
    }
}
