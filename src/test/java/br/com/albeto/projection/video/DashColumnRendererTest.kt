package br.com.albeto.projection.video

import android.graphics.Bitmap
import br.com.albeto.lean.CornerShadows
import br.com.albeto.media.NowPlaying
import br.com.albeto.projection.profile.DashColumnStyle
import br.com.albeto.weather.WeatherDemo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The dash column GlStrip uploads: the lean gauge on top, weather and music below it. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DashColumnRendererTest {

    @Test
    fun leanToTheLeftAndItsCornerPeakLightTheLeftOfTheGauge() {
        val bmp = Bitmap.createBitmap(150, 480, Bitmap.Config.ARGB_8888)
        val music = NowPlaying("Música", "Artista", true, "Player", 0L)
        DashColumnRenderer().drawColumn(bmp, -30f to 50f, CornerShadows(40, 0), WeatherDemo.sample, music, 1_000L)
        val pal = DashColumnStyle.palette(DashOverlay.layoutThisSession, DashOverlay.nightMap)
        val px = IntArray(150 * 480).also { bmp.getPixels(it, 0, 150, 0, 0, 150, 480) }
        // The gauge sits in the top of the column; count exact colours left and right of its middle.
        fun count(color: Int, x0: Int, x1: Int) = (0 until 200).sumOf { y -> (x0 until x1).count { x -> px[y * 150 + x] == color } }
        assertTrue(count(pal.arcCore, 0, 70) > 0 && count(pal.cornerShadow, 0, 70) > 0)
        assertEquals(0, count(pal.arcCore, 80, 150) + count(pal.cornerShadow, 80, 150))
    }
}
