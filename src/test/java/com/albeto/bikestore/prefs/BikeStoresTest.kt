/*
 * Exercises BikeStores against Robolectric's SharedPreferences. One test writes every kind of
 * setting and reads each back through a second store returned by open. The other checks how
 * margins decide whether they are customised, including edges written straight into the margins
 * preferences file, and checks that reset notifies a listener.
 */
package com.albeto.bikestore.prefs

import android.content.Context
import com.albeto.bikestore.CanvasRecordResult
import com.albeto.bikestore.CanvasSize
import com.albeto.bikestore.EffectiveMargins
import com.albeto.bikestore.Margins
import com.albeto.bikestore.ScreenFit
import com.albeto.bikestore.VideoQuality
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BikeStoresTest {
    private val app = RuntimeEnvironment.getApplication()
    private val defaults = Margins(0, 0, 22, 0)

    @Test
    fun aBikesSettingsComeBackFromANewlyOpenedStore() {
        BikeStores.open(app).apply {
            // CHANGED on the first record and UNCHANGED below for the same 800x400 let callers
            // tell a new canvas size from a repeat.
            assertEquals(CanvasRecordResult.CHANGED, dashMemory().recordCanvasSize(800, 400))
            dashMemory().recordProfileId("cfmoto_cfdl16_wide")
            picture().setScreenFit(ScreenFit.FIT)
            picture().setVideoQuality(VideoQuality.SHARP)
            picture().setDensityWish(200)
            margins().set(10, 0, 300, -5)
        }

        // Reading through a second open shows the values outlive the instance that wrote them.
        val reopened = BikeStores.open(app)
        assertEquals(CanvasSize(800, 400), reopened.dashMemory().canvasSize())
        assertEquals(CanvasRecordResult.UNCHANGED, reopened.dashMemory().recordCanvasSize(800, 400))
        assertEquals("cfmoto_cfdl16_wide", reopened.dashMemory().profileId())
        assertEquals(ScreenFit.FIT, reopened.picture().screenFit())
        assertEquals(VideoQuality.SHARP, reopened.picture().videoQuality())
        assertEquals(200, reopened.picture().densityWish())
        // Each side is clamped to 0..200 when stored.
        assertEquals(EffectiveMargins(Margins(10, 0, 200, 0), true), reopened.margins().read(defaults))
    }

    @Test
    fun marginRules() {
        val margins = BikeStores.open(app).margins()
        // With nothing saved, read returns the caller's defaults and the customised flag is false.
        assertEquals(EffectiveMargins(defaults, false), margins.read(defaults))

        // Edges stored without the flag (an older install) count as customised; a missing edge is 0.
        val file = app.getSharedPreferences("albeto_screen_margins", Context.MODE_PRIVATE)
        // commit writes synchronously, so the next read already sees the edge.
        file.edit().putInt("top", 12).commit()
        assertEquals(EffectiveMargins(Margins(12, 0, 0, 0), true), margins.read(defaults))

        // Reset keeps the edges but the explicit false flag wins over them.
        var notified = 0
        // The listener only counts calls, so the test can check how many a single reset fires.
        margins.addListener { notified++ }
        margins.reset()
        assertEquals(EffectiveMargins(defaults, false), margins.read(defaults))
        assertTrue(file.contains("top"))
        // One reset fires the listener exactly once.
        assertEquals(1, notified)
    }
}
