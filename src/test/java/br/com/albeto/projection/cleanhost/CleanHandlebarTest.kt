/*
 * Checks which capture owns the handlebar buttons when a calibration and a projection overlap. The
 * shared CleanHandlebar.projectionCapturing flag and the AaLink's onAaAudio hook serve as signs of
 * a running projection.
 */
package br.com.albeto.projection.cleanhost

import android.os.Looper
import br.com.albeto.projection.session.AaLink
import com.albeto.apphost.handlebar.CaptureEvent
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Who keeps the buttons: a projection takes them from a calibration, never the other way round. */
@RunWith(RobolectricTestRunner::class)
class CleanHandlebarTest {
    private val app = RuntimeEnvironment.getApplication()
    private val link = AaLink()
    /**
     * The log line a capture writes when it shuts down; counting it shows which capture stopped
     * and how often.
     */
    private val stopped = CleanHostLog.capture(CaptureEvent.ShutDown)

    /**
     * Starts a capture and idles the main looper so the work it posts runs before the assertions.
     */
    private fun started(calibration: Boolean, lines: MutableList<String>) =
        CleanHandlebar(app, { lines += it }, link, calibration).also { it.start(); shadowOf(Looper.getMainLooper()).idle() }

    @Test
    fun projectionStopsTheCalibrationAndACalibrationLeavesTheProjectionRunning() {
        val calibrating = CopyOnWriteArrayList<String>()
        val projecting = CopyOnWriteArrayList<String>()
        val later = CopyOnWriteArrayList<String>()
        started(calibration = true, calibrating)
        assertFalse(CleanHandlebar.projectionCapturing)

        val projection = started(calibration = false, projecting)
        assertTrue(calibrating.contains(stopped))
        assertTrue(CleanHandlebar.projectionCapturing)
        assertNotNull(link.onAaAudio)

        // A calibration opened mid-projection and stopped again leaves the projection's capture
        // and flag untouched.
        started(calibration = true, later).stop()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(projecting.contains(stopped))
        assertTrue(CleanHandlebar.projectionCapturing)

        projection.stop()
        // A second stop is harmless: the shutdown is logged once, and the flag and audio hook are
        // cleared.
        projection.stop()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, projecting.count { it == stopped })
        assertFalse(CleanHandlebar.projectionCapturing)
        assertNull(link.onAaAudio)
    }
}
