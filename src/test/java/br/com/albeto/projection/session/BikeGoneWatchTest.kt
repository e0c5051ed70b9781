/*
 * Runs BikeGoneWatch on the Robolectric main looper, moving the clock on with idleFor and flipping
 * bikeConnected between steps. The first test traces the bike going, coming back, and then staying
 * away until the service stops. The second starts two watches with the bike never connected and
 * expects only one stop.
 */
package br.com.albeto.projection.session

import android.os.Handler
import android.os.Looper
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The bike-gone deadline as the session runs it: 1 Hz on the main thread, marking the link, stopping the service. */
@RunWith(RobolectricTestRunner::class)
class BikeGoneWatchTest {
    private val link = AaLink()
    private var connected = true
    private var changes = 0
    private var stops = 0

    private fun watch(byAuto: Boolean) = BikeGoneWatch(
        log = {}, main = Handler(Looper.getMainLooper()), state = SessionState(), link = link,
        bikeConnected = { connected }, onGoneChanged = { changes++ }, stopService = { stops++ },
        startedByAuto = { byAuto },
    )

    private fun after(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    @Test
    fun goneAfterFiveSecondsBackWhenItReturnsStoppedAfterThreeMinutes() {
        // Connected for 3 s, then lost: still not gone 4 s later, but gone by 7 s.
        val w = watch(byAuto = false).apply { start() }
        after(3)
        connected = false
        after(4)
        assertFalse(link.bikeGone)
        after(3)
        assertTrue(link.bikeGone)
        assertTrue(w.gone)
        connected = true
        after(2)
        assertFalse(link.bikeGone)
        // Two changes: one to gone and one back.
        assertEquals(2, changes)

        connected = false
        // Absence ends the service after about three minutes: no stop at 179 s, one by 182 s.
        after(179)
        assertEquals(0, stops)
        after(3)
        assertEquals(1, stops)
        assertFalse("the link is not left marked gone", link.bikeGone)
        after(60)
        assertEquals("no tick after the stop", 1, stops)
    }

    @Test
    fun aSessionThatNeverReachesTheDashStopsAfterTenMinutesUnlessAutoConnectStartedIt() {
        connected = false
        watch(byAuto = true).start()
        watch(byAuto = false).start()
        // Stops happen between 599 and 601 s, and the count stays at 1 after 900 s more, so the
        // watch started by auto-connect never stops the service.
        after(599)
        assertEquals(0, stops)
        after(2)
        assertEquals(1, stops)
        after(900)
        assertEquals(1, stops)
    }
}
