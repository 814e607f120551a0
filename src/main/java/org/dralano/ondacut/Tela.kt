/*
 * Represents each screen as a sealed state; variants from Ondas onward carry the video Uri plus
 * accumulated data: the analysis result, then the rides, then the export result.
 */
package org.dralano.ondacut

import android.graphics.Bitmap
import android.net.Uri

/** Estado das telas. */
sealed class Tela {
    data object Inicio : Tela()
    data class Calibrar(val uri: Uri, val quadro: Bitmap) : Tela()
    data class Analisando(val uri: Uri) : Tela()
    data class Ondas(val uri: Uri, val res: Analyzer.Resultado) : Tela()
    data class EscolherTrilha(val uri: Uri, val res: Analyzer.Resultado, val rides: List<Ride>) : Tela()
    data class Exportando(val uri: Uri, val res: Analyzer.Resultado, val rides: List<Ride>) : Tela()
    data class Pronto(val uri: Uri, val res: Analyzer.Resultado, val rides: List<Ride>, val filme: Exporter.Resultado) : Tela()
    /**
     * Holds only a message, so no Uri or results remain in this state.
     */
    data class Erro(val msg: String) : Tela()
}
