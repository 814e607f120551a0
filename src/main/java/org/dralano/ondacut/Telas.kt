/*
 * The composables for each screen that App switches between: choosing a video, calibrating the
 * water band and mode, waiting with progress, toggling the rides found, choosing a track, the
 * finished movie and errors. Each screen renders from the Tela it receives plus MutableState
 * passed in by App. Screens report navigation only through callbacks and never replace the screen
 * themselves. Pagina supplies the shared background, padding and header for all of them. Media
 * reads run on Dispatchers.IO, either in a scope tied to composition or in a LaunchedEffect.
 */
package org.dralano.ondacut

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.view.WindowManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.RangeSlider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Coluna de tela inteira com o cabeçalho no topo. */
@Composable
private fun Pagina(imagem: Int? = null, rotulo: String? = null, onVoltar: (() -> Unit)? = null, content: @Composable ColumnScope.() -> Unit) {
    // imagem is passed straight to FundoTela and stays null for screens without an image.
    FundoTela(imagem) {
        Column(Modifier.fillMaxSize().padding(horizontal = 24.dp, vertical = 28.dp)) {
            Cabecalho(rotulo, onVoltar)
            content()
        }
    }
}

@Composable
internal fun Inicio(ir: (Tela) -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // GetContent gives null when the user leaves the picker without choosing, and then nothing
    // happens.
    val escolher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch {
            // quadroFromUri runs on IO, off the main thread. A null result sends the user to Erro
            // instead of Calibrar.
            val quadro = withContext(Dispatchers.IO) { quadroFromUri(ctx, uri) }
            ir(if (quadro != null) Tela.Calibrar(uri, quadro) else Tela.Erro("Não consegui ler esse vídeo."))
        }
    }
    Pagina(R.mipmap.ic_launcher) {
        Spacer(Modifier.weight(1f))
        TituloTela("Suas ondas num filme só")
        Spacer(Modifier.height(8.dp))
        Subtitulo("Escolha o vídeo da praia: o OndaCut acha cada onda surfada e monta o filme.")
        Spacer(Modifier.height(28.dp))
        // The MIME filter limits the picker to video types. AppTest answers this request with a
        // file Uri.
        BotaoPrincipal("Escolher vídeo") { escolher.launch("video/*") }
    }
}

@Composable
internal fun Calibrar(
    t: Tela.Calibrar, yMin: MutableState<Float>, yMax: MutableState<Float>, modalidade: MutableState<Modalidade>,
    voltar: () -> Unit, analisar: () -> Any,
) {
    Pagina(rotulo = "Calibrar", onVoltar = voltar) {
        TituloTela("Onde as ondas quebram?")
        Subtitulo("Marque a faixa de água em que se surfa.")
        Spacer(Modifier.height(16.dp))
        // The box's height follows the frame's aspect ratio, so the fractions in yMin and yMax map
        // exactly onto the image height.
        Box(Modifier.fillMaxWidth().aspectRatio(t.quadro.width.toFloat() / t.quadro.height).clip(RoundedCornerShape(12.dp))) {
            Image(t.quadro.asImageBitmap(), null, Modifier.fillMaxSize())
            Canvas(Modifier.fillMaxSize()) {
                // The band is drawn from yMin × height down to yMax × height. For example, 0.44
                // and 0.55 on a 400 px canvas give a rectangle starting at 176 px that is 44 px
                // tall.
                drawRect(Cores.ciano.copy(alpha = 0.35f), Offset(0f, size.height * yMin.value),
                    Size(size.width, size.height * (yMax.value - yMin.value)))
            }
        }
        // início e fim do controle = topo e base da faixa, em fração da altura do quadro
        RangeSlider(yMin.value..yMax.value, { yMin.value = it.start; yMax.value = it.endInclusive })
        Rotulo("Modalidade")
        Row(Modifier.padding(vertical = 10.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            for (m in Modalidade.entries) {
                // The semantics flag mirrors the visual selection, so tests can call
                // assertIsSelected on a mode card.
                Cartao(Modifier.weight(1f).semantics { selected = m == modalidade.value }, m == modalidade.value,
                    onClick = { modalidade.value = m }) { Text(m.nome, Modifier.padding(12.dp), color = Cores.texto) }
            }
        }
        Spacer(Modifier.weight(1f))
        // The returned value is discarded here, because the callback App supplies stores the job
        // itself.
        BotaoPrincipal("Analisar") { analisar() }
    }
}

/** Espera com progresso; a tela fica acesa enquanto dura. */
@Composable
internal fun Espera(titulo: String, subtitulo: String, progresso: Double, onCancelar: () -> Unit) {
    // window is null when the context is not an Activity, and then no screen-on flag is set.
    val janela = (LocalContext.current as? Activity)?.window
    // Keyed on the window, so the flag is added once on entry, and the WindowDisposable returned
    // here runs when Espera leaves composition or the window changes.
    DisposableEffect(janela) {
        janela?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        WindowDisposable(janela)
    }
    // App recomposes Espera on each progress change, so this only converts the current value to
    // Float.
    TelaEspera(R.mipmap.ic_launcher, titulo, subtitulo, progresso.toFloat(), onCancelar)
}

@Composable
internal fun Ondas(t: Tela.Ondas, voltar: () -> Unit, seguir: (List<Ride>) -> Unit) {
    val ctx = LocalContext.current
    // Keyed on t, so the toggles belong to this screen instance and reset when a new Ondas result
    // arrives. Switch changes reach this state through ToggleRideLambda.
    val rides = remember(t) { mutableStateOf(t.res.rides) }
    // Starts empty. Thumbnails appear as carregarMinis fills the map, which is keyed by ride id.
    val minis = remember(t) { mutableStateOf(emptyMap<String, Bitmap>()) }
    // Loading runs on IO and is cancelled when t changes or the screen leaves composition.
    LaunchedEffect(t) { withContext(Dispatchers.IO) { carregarMinis(t.res, ctx, t.uri, minis) } }
    // Reading through the state makes the list recompose whenever a ride is toggled.
    val lista = lerRides(rides)
    val res = t.res
    Pagina(rotulo = "${lista.size} ondas", onVoltar = voltar) {
        TituloTela(if (lista.isEmpty()) "Nenhuma onda encontrada" else "Escolha as ondas")
        // The duration is formatted with one decimal in the default locale.
        Subtitulo("${res.amostras} amostras · ${res.pessoas} pessoas vistas · ${res.backend} · ${"%.1f".format(res.segundos)} s")
        LazyColumn(Modifier.weight(1f).padding(vertical = 14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            items(lista.size, ItemsKeyLambda({ (it as Ride).id }, lista), ItemsContentTypeLambda(ItemsDefaultKeyNull, lista)) { i ->
                val r = lista[i]
                Cartao(Modifier.fillMaxWidth()) {
                    Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        // A row has no image until that ride's thumbnail has loaded.
                        minis.value[r.id]?.let {
                            Image(it.asImageBitmap(), null, Modifier.size(96.dp, 54.dp).clip(RoundedCornerShape(8.dp)), contentScale = ContentScale.Crop)
                        }
                        Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                            // For example, start 2.5 and end 12 are shown as 2.5 s – 12.0 s, with
                            // the decimal separator of the default locale.
                            Text("%.1f s – %.1f s".format(r.start, r.end), color = Cores.texto, fontWeight = FontWeight.Bold)
                            Subtitulo("%.1f s · %.0f px/s".format(r.duration, r.speed))
                        }
                        Switch(r.included, ToggleRideLambda(rides, r))
                    }
                }
            }
        }
        // Passes the current toggled list rather than t.res.rides, so excluded rides travel on
        // with included = false.
        BotaoPrincipal("Escolher a trilha") { seguir(lerRides(rides)) }
    }
}

@Composable
internal fun EscolherTrilha(t: Tela.EscolherTrilha, voltar: () -> Unit, montar: (Trilha) -> Unit) {
    // The choice is not tied to t, so it resets to ROCK whenever this screen enters composition
    // again.
    var escolhida by remember { mutableStateOf(Trilha.ROCK) }
    // Only included rides are counted. AppTest expects 0 ondas no filme after the only ride is
    // switched off.
    val n = t.rides.count { it.included }
    Pagina(rotulo = "Trilha", onVoltar = voltar) {
        TituloTela("Escolha a música")
        Subtitulo(if (n == 1) "1 onda no filme" else "$n ondas no filme")
        Spacer(Modifier.height(14.dp))
        for (tr in Trilha.entries) {
            // The semantics flag mirrors the highlighted card, so tests can check which track is
            // chosen.
            Cartao(Modifier.fillMaxWidth().padding(vertical = 5.dp).semantics { selected = tr == escolhida }, tr == escolhida,
                onClick = { escolhida = tr }) {
                Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(tr.emoji, fontSize = 26.sp)
                    Column(Modifier.padding(start = 14.dp)) {
                        Text(tr.titulo, color = Cores.texto, fontWeight = FontWeight.Bold)
                        Subtitulo(tr.faixa)
                    }
                }
            }
        }
        Spacer(Modifier.weight(1f))
        // Only the chosen Trilha is passed back, and App builds the export from t and this value.
        BotaoPrincipal("Montar o filme") { montar(escolhida) }
    }
}

@Composable
internal fun Pronto(t: Tela.Pronto, deNovo: () -> Unit) {
    val ctx = LocalContext.current
    // getUriForFile throws IllegalArgumentException if the file lies outside the provider's
    // configured paths. The authority is built from the package name.
    val uri = remember(t) { FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", t.filme.arquivo) }
    fun abrir(intent: Intent) =
        ctx.startActivity(Intent.createChooser(intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), null))
    Pagina(R.mipmap.ic_launcher, "Pronto") {
        Spacer(Modifier.weight(1f))
        TituloTela("Seu filme está pronto")
        Subtitulo("${t.rides.count { it.included }} ondas · ${t.filme.segundos} s · ${t.filme.arquivo.name}")
        Spacer(Modifier.height(24.dp))
        BotaoPrincipal("Assistir") { abrir(Intent(Intent.ACTION_VIEW).setDataAndType(uri, "video/mp4")) }
        Spacer(Modifier.height(10.dp))
        BotaoSecundario("Compartilhar") { abrir(Intent(Intent.ACTION_SEND).setType("video/mp4").putExtra(Intent.EXTRA_STREAM, uri)) }
        BotaoTexto("Começar de novo", Modifier.align(Alignment.CenterHorizontally), onClick = deNovo)
    }
}

@Composable
internal fun Erro(msg: String, voltar: () -> Unit) {
    Pagina(rotulo = "Erro", onVoltar = voltar) {
        Spacer(Modifier.weight(1f))
        TituloTela("Algo deu errado")
        Spacer(Modifier.height(8.dp))
        Subtitulo(msg)
        Spacer(Modifier.weight(1f))
        // The header's back arrow and this button both call voltar.
        BotaoPrincipal("Voltar ao início", onClick = voltar)
    }
}
