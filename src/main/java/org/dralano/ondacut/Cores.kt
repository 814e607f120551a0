/*
 * Holds one shared, fixed set of Compose colors that other code reads directly.
 */
package org.dralano.ondacut

import androidx.compose.ui.graphics.Color

object Cores {
    val fundo = Color(0xFF07121E)
    val fundo2 = Color(0xFF0F2540)
    val ciano = Color(0xFF3FC8FF)
    val sol = Color(0xFFF5D27A)
    val texto = Color(0xFFFFFFFF)
    val cinza = Color(0xFFA7B4C2)
    /**
     * White at 6% opacity tints whatever is drawn beneath instead of hiding it.
     */
    val cartao = Color(0xFFFFFFFF).copy(alpha = 0.06f)
    val borda = Color(0xFFFFFFFF).copy(alpha = 0.10f)
}
