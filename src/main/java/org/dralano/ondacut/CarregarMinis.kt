/*
 * Builds a thumbnail for each ride, keyed by ride id, and publishes the whole map at once; rides
 * whose thumbnail comes back null are left out.
 */
package org.dralano.ondacut

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri

import androidx.compose.runtime.MutableState

internal fun carregarMinis(res: Analyzer.Resultado, ctx: Context, uri: Uri, minis: MutableState<Map<String, Bitmap>>)
{
    val mapa = HashMap<String, Bitmap>()
    for (r in res.rides)
    {
        val mini = Analyzer.miniatura(ctx, uri, r)
        if (mini != null) mapa[r.id] = mini
    }
    minis.value = mapa
}
