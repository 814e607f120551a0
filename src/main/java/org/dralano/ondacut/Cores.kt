package org.dralano.ondacut

import androidx.compose.ui.graphics.Color

object Cores {
    val Fundo = Color(0xFF07121E)
    val Fundo2 = Color(0xFF0F2540)
    val Ciano = Color(0xFF3FC8FF)
    val Sol = Color(0xFFF5D27A)
    val Texto = Color(0xFFFFFFFF)
    val Cinza = Color(0xFFA7B4C2)
    /**
     * Translucent white, so the card tint depends on the background beneath it.
     */
    val Cartao = Color(0xFFFFFFFF).copy(alpha = 0.06f)
    val Borda = Color(0xFFFFFFFF).copy(alpha = 0.10f)
}
