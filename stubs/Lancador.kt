// Stand-in do lançador do telefone: abre a MainActivity no Robolectric, como o toque no ícone,
// e grava a primeira tela em target/inicio.png. Roda com: mvn -B test -Dtest=Lancador
package org.dralano.ondacut.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import java.io.File
import org.dralano.ondacut.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class Lancador {
    @Test
    fun abrir() {
        val tela = Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView
        shadowOf(Looper.getMainLooper()).idle()
        val foto = Bitmap.createBitmap(tela.width, tela.height, Bitmap.Config.ARGB_8888)
        tela.draw(Canvas(foto))
        File("target/inicio.png").outputStream().use { foto.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("primeira tela: target/inicio.png")
    }
}
