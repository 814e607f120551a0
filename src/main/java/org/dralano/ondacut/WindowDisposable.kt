/*
 * When the effect is disposed, clears the keep-screen-on flag from the window, doing nothing if
 * there is no window.
 */
package org.dralano.ondacut

import android.view.Window
import android.view.WindowManager

import androidx.compose.runtime.DisposableEffectResult

class WindowDisposable(private val janela: Window?) : DisposableEffectResult
{
    override fun dispose() { janela?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) }
}
