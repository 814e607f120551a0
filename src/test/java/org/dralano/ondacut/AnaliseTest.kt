/*
 * Robolectric tests of the analysis path. The first runs Analyzer.analisar over a sample clip with
 * a fixed water band and checks the single ride found, the progress and the sample counts. The
 * second draws one dark rectangle on a plain frame and checks that Detector returns one box
 * centred on it.
 */
package org.dralano.ondacut

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AnaliseTest {
    private val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()

    @Test
    fun analisarAchaAOndaDoVideo() {
        val progresso = ArrayList<Double>()
        val res = runBlocking {
            // The band 320..396 px is given as fractions of a 720 px height; for example, 320/720
            // ≈ 0.444.
            Analyzer.analisar(ctx, Uri.fromFile(Videos.surfista), 320f / 720f, 396f / 720f, Modalidade.SURF) { progresso.add(it) }
        }
        assertEquals(1, res.rides.size)
        val r = res.rides[0]
        // o surfista corre de 3 a 11 s; a ride ganha as folgas pad/padEnd
        assertTrue("início ${r.start}", r.start in 0.5..3.0)
        assertTrue("fim ${r.end}", r.end in 11.0..18.0)
        assertTrue("velocidade ${r.speed}", r.speed in 30.0..50.0)
        // The last progress report must be exactly 1.0.
        assertEquals(1.0, progresso.last(), 1e-9)
        // These fixed counts tie the test to this clip and to the current sampling settings.
        assertEquals(57, res.amostras)
        assertEquals(res.samples.size, res.amostras)
        assertEquals(1280 to 720, res.videoW to res.videoH)
    }

    @Test
    fun detectorAchaAFiguraOndeEla() {
        val quadro = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888)
        Canvas(quadro).apply {
            drawColor(Color.rgb(120, 180, 210))
            drawRect(600f, 340f, 616f, 372f, Paint().apply { color = Color.rgb(20, 20, 20) })
        }
        val caixas = Detector(ctx, DetectParams()).use { it.detect(quadro) }
        assertEquals(1, caixas.size)
        val b = caixas[0]
        // The rectangle spans x 600..616 and y 340..372, so its centre is (608, 356) and its
        // height is 32. The tolerance is 1 px for the centre and 2 px for the height.
        assertEquals(608.0, b.midX, 1.0)
        assertEquals(356.0, b.midY, 1.0)
        assertEquals(32.0, b.h, 2.0)
    }
}
