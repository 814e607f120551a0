/*
 * Reusable Compose building blocks for a dark-themed app: a Material 3 theme, a full-screen
 * background, a header, text styles, buttons, cards and a circular progress ring, all colored from
 * the constants in Cores. None of these components keeps state; each draws from its parameters and
 * hands clicks back through the callbacks it receives. TelaEspera shows how they fit together,
 * layering FundoTela, a ring or a spinner, title and subtitle text and an optional cancel link
 * into one waiting screen.
 */
package org.dralano.ondacut

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Tema escuro do app (Material 3). */
@Composable
fun OndaCutTema(content: @Composable () -> Unit) {
    // Background and surface both map to Cores.fundo, so Material surfaces blend into the screen.
    // Primary maps to ciano with black content on top, which matches the filled buttons below.
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = Cores.ciano,
            onPrimary = Color.Black,
            background = Cores.fundo,
            onBackground = Cores.texto,
            surface = Cores.fundo,
            onSurface = Cores.texto,
        ),
        content = content,
    )
}

/** Superfície de tela inteira: gradiente escuro sobre [imagem]. */
@Composable
fun FundoTela(imagem: Int? = null, opacidade: Float = 0.55f, inicio: Float = opacidade * 0.5f, content: @Composable BoxScope.() -> Unit) {
    // The base gradient runs from fundo2 at the top to fundo at the bottom and shows on its own
    // when no image is given.
    Box(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Cores.fundo2, Cores.fundo)))) {
        // With the defaults, opacidade 0.55 gives inicio 0.275. The overlay is therefore 27.5%
        // opaque at the top, 55% at 45% height and 97% at the bottom, so the image fades almost
        // fully into fundo. The default inicio is computed from the opacidade actually passed in.
        if (imagem != null) {
            // Imagem ancorada no topo e cortada (Crop) para cobrir a tela inteira.
            Image(painterResource(imagem), null, Modifier.fillMaxSize(), alignment = Alignment.TopCenter, contentScale = ContentScale.Crop)
            // The overlay is declared after the image, so it draws on top and darkens it. Swapping
            // the order would hide the gradient behind the picture.
            Box(
                Modifier.fillMaxSize().background(
                    Brush.verticalGradient(
                        0f to Cores.fundo.copy(alpha = inicio),
                        0.45f to Cores.fundo.copy(alpha = opacidade),
                        1f to Cores.fundo.copy(alpha = 0.97f),
                    ),
                ),
            )
        }
        // Content comes last so it draws above the background layers, and as BoxScope it can use
        // align.
        content()
    }
}

/** Cabeçalho: logotipo com acento ciano + rótulo opcional à direita.
 * Com [onVoltar] ganha o botão ‹ de voltar antes do logotipo. */
@Composable
fun Cabecalho(rotulo: String? = null, onVoltar: (() -> Unit)? = null) {
    Row(Modifier.fillMaxWidth().padding(bottom = 14.dp), verticalAlignment = Alignment.CenterVertically) {
        // The back arrow appears only when a callback is given. Because clickable comes before
        // padding, the padding is part of the touch area.
        if (onVoltar != null) {
            Text(
                "‹", color = Cores.texto, fontSize = 30.sp, fontWeight = FontWeight.Light,
                modifier = Modifier.clickable(onClick = onVoltar).padding(end = 12.dp, bottom = 4.dp),
            )
        }
        Box(Modifier.width(4.dp).height(20.dp).clip(RoundedCornerShape(2.dp)).background(Cores.ciano))
        Spacer(Modifier.width(10.dp))
        Text("OndaCut", color = Cores.texto, fontSize = 17.sp, fontWeight = FontWeight.Black)
        // The weighted spacer takes all leftover width, which pushes the optional label to the
        // right edge.
        Spacer(Modifier.weight(1f))
        rotulo?.let { Rotulo(it) }
    }
}

/** Rótulo de seção/cabecalho: caixa-alta, negrito, com tracking. */
@Composable
fun Rotulo(texto: String, cor: Color = Cores.cinza) =
    Text(texto.uppercase(), color = cor, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.5.sp)

/** Título principal de tela (fonte Black). */
@Composable
fun TituloTela(texto: String, modifier: Modifier = Modifier, align: TextAlign? = null) =
    Text(texto, modifier = modifier, color = Cores.texto, fontSize = 26.sp, fontWeight = FontWeight.Black, textAlign = align, lineHeight = 30.sp)

/**
 * Secondary text in gray; align is left null unless a caller asks for centering.
 */
@Composable
fun Subtitulo(texto: String, modifier: Modifier = Modifier, align: TextAlign? = null) =
    Text(texto, modifier = modifier, color = Cores.cinza, fontSize = 14.sp, textAlign = align, lineHeight = 20.sp)

/** Botão principal: preenchido em ciano, texto preto. */
@Composable
fun BotaoPrincipal(texto: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // The height is fixed at 56dp. The caller's modifier is applied first and fillMaxWidth after
    // it.
    Button(
        onClick = onClick,
        modifier = modifier.fillMaxWidth().height(56.dp),
        shape = RoundedCornerShape(16.dp),
        colors = ButtonDefaults.buttonColors(containerColor = Cores.ciano, contentColor = Color.Black),
    ) { Text(texto, fontSize = 17.sp, fontWeight = FontWeight.Bold) }
}

/** Botão secundário: preenchido cinza escuro com borda sutil. */
@Composable
fun BotaoSecundario(texto: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // The border uses the same 16dp rounded shape as the button, so the outline follows its
    // corners.
    Button(
        onClick = onClick,
        modifier = modifier.fillMaxWidth().height(52.dp).border(1.dp, Cores.borda, RoundedCornerShape(16.dp)),
        shape = RoundedCornerShape(16.dp),
        colors = ButtonDefaults.buttonColors(containerColor = Cores.cartao, contentColor = Cores.texto),
    ) { Text(texto, fontSize = 16.sp, fontWeight = FontWeight.Bold) }
}

/** Link discreto: texto clicável em negrito. */
@Composable
fun BotaoTexto(texto: String, modifier: Modifier = Modifier, cor: Color = Cores.cinza, onClick: () -> Unit) {
    // Clipping before clickable keeps the ripple inside the rounded shape. Padding after clickable
    // makes the touch target larger than the text.
    Text(
        texto,
        modifier = modifier.clip(RoundedCornerShape(12.dp)).clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 12.dp),
        color = cor,
        fontSize = 15.sp,
        fontWeight = FontWeight.Bold,
    )
}

/** Cartão base: bloco cinza com raio e borda sutil; [destacado] = borda+fundo ciano. */
@Composable
fun Cartao(
    modifier: Modifier = Modifier,
    destacado: Boolean = false,
    raio: Dp = 16.dp,
    onClick: (() -> Unit)? = null,
    content: @Composable BoxScope.() -> Unit,
) {
    // One shape is shared by clip and border so the fill and the outline have identical corners.
    val forma = RoundedCornerShape(raio)
    // When highlighted, the fill is ciano at 14% alpha and the border is 1.5dp ciano. Otherwise
    // the fill is cartao and the border is 1dp borda.
    val base = modifier.clip(forma)
        .background(if (destacado) Cores.ciano.copy(alpha = 0.14f) else Cores.cartao)
        .border(if (destacado) 1.5.dp else 1.dp, if (destacado) Cores.ciano else Cores.borda, forma)
    // clickable is added only when onClick is non-null, so static cards get no ripple or click
    // semantics.
    Box(if (onClick != null) base.clickable(onClick = onClick) else base, content = content)
}

/** Anel circular de progresso (0..1) com porcentagem ao centro. */
@Composable
fun AnelProgresso(progresso: Float, tamanho: Dp = 176.dp) {
    Box(Modifier.size(tamanho), contentAlignment = Alignment.Center) {
        // Both arcs start at -90°, which is 12 o'clock, and sweep clockwise. The track draws the
        // full circle. The progress sweep is clamped to 0..1 and multiplied by 360, so 0.25 gives
        // 90° and ends at 3 o'clock. The sweep gradient is centered on the canvas and moves from
        // ciano toward sol over its last third.
        Canvas(Modifier.fillMaxSize()) {
            // The stroke is 12dp wide and is centered on the arc path. Shrinking the box by esp
            // and offsetting it by esp/2 keeps the whole stroke inside the canvas: at 176dp the
            // path box is 164dp at offset 6dp, so the stroke spans 0 to 176dp.
            val esp = 12.dp.toPx()
            val caixa = Size(size.width - esp, size.height - esp)
            val topo = Offset(esp / 2, esp / 2)
            // trilho
            drawArc(
                color = Color.White.copy(alpha = 0.10f), startAngle = -90f, sweepAngle = 360f,
                useCenter = false, topLeft = topo, size = caixa, style = Stroke(esp),
            )
            // arco em ciano com gradiente angular: o fim tende a Cores.sol
            drawArc(
                brush = Brush.sweepGradient(
                    listOf(Cores.ciano, Cores.ciano, Cores.sol),
                    center = Offset(size.width / 2, size.height / 2),
                ),
                startAngle = -90f, sweepAngle = progresso.coerceIn(0f, 1f) * 360f,
                useCenter = false, topLeft = topo, size = caixa,
                style = Stroke(esp, cap = StrokeCap.Round),
            )
        }
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // toInt truncates, so 0.999 shows "99%" and 0.5 shows "50%".
            Text("${(progresso * 100).toInt()}%", color = Cores.texto, fontSize = 40.sp, fontWeight = FontWeight.Black)
        }
    }
}

/** Tela de espera/progresso: gradiente sobre [imagem], anel (se houver progresso) ou
 * spinner, título, subtitulo e cancelamento. */
@Composable
fun TelaEspera(
    imagem: Int,
    titulo: String,
    subtitulo: String,
    progresso: Float?,
    onCancelar: (() -> Unit)?,
) {
    // inicio 0 leaves the top of the image uncovered while the overlay reaches 62% at 45% height
    // and darkens toward the bottom.
    FundoTela(imagem, opacidade = 0.62f, inicio = 0f) {
        Column(
            Modifier.fillMaxSize().padding(horizontal = 28.dp, vertical = 32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // This spacer and the one before the cancel link share the leftover height equally,
            // which centers the indicator and text block vertically.
            Spacer(Modifier.weight(1f))
            // A null progresso means the amount is unknown, so an indeterminate spinner replaces
            // the percentage ring.
            if (progresso != null) {
                AnelProgresso(progresso)
            } else {
                CircularProgressIndicator(
                    modifier = Modifier.size(96.dp), color = Cores.ciano, strokeWidth = 6.dp,
                    trackColor = Color.White.copy(alpha = 0.10f),
                )
            }
            Spacer(Modifier.height(32.dp))
            TituloTela(titulo, Modifier.fillMaxWidth(), TextAlign.Center)
            Spacer(Modifier.height(6.dp))
            Subtitulo(subtitulo, Modifier.fillMaxWidth(), TextAlign.Center)
            Spacer(Modifier.weight(1f))
            // The cancel link is shown only when a callback exists, so non-cancellable waits show
            // no action.
            if (onCancelar != null) BotaoTexto("Cancelar", onClick = onCancelar)
        }
    }
}
