/*
 * Runs these rules directly, with no Android, on chosen numbers: per-dash stream settings, the
 * wait for stable decoding, fallbacks for bad window, margin and column input, the column state
 * rule, and the FrameWaiter and QuietRepeat timing helpers. Each expected value is a worked case
 * of one rule.
 */
package br.com.albeto.projection.cleanvideo

import br.com.albeto.projection.profile.DashLayout
import com.albeto.dashprofiles.DashFamily
import com.albeto.videohost.ScreenMargins
import com.albeto.videohost.Size
import com.albeto.videohost.StreamProfile
import java.util.concurrent.atomic.AtomicReference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The video settings each dash gets, and the pure rules the clean host applies them with. */
class CleanVideoSettingsTest {

    @Test
    fun streamFollowsTheDashUnscaledAndBaselineOnlyWhenForced() {
        val morini = DashFamily.MORINI_ALLTRHIKE.description
        val s = CleanVideoSettings.streamSettings(1280, 480, morini)
        // A 1280x480 canvas streams at 1280x480, with no scaling.
        assertEquals(listOf(1280, 480, 1280, 480), listOf(s.canvasWidth, s.canvasHeight, s.width, s.height))
        assertEquals(10, s.frameRate)
        assertEquals(2_000_000, s.bitrateBps)
        assertEquals(2, s.keyFrameIntervalSeconds)
        assertEquals(StreamProfile.ENCODER_DEFAULT, s.profile)
        // Uses the first family flagged forcedBaseline; first throws, failing the test, if there
        // is none.
        val forced = DashFamily.entries.first { it.description.forcedBaseline }.description
        assertEquals(StreamProfile.BASELINE_3_1, CleanVideoSettings.streamSettings(800, 386, forced).profile)
    }

    @Test
    fun simulatedDashEncodes386RowsForA384RowCanvasOnceDecodingIsStable() {
        val s = SimulatedDashRule.settings(DashFamily.MORINI_ALLTRHIKE.description)
        assertEquals(listOf(800, 384, 800, 386), listOf(s.canvasWidth, s.canvasHeight, s.width, s.height))
        val rule = SimulatedDashRule(stableMs = 3_000)
        // The stable period starts at 0, and due is true at 3_000, exactly stableMs later, so the
        // bound is inclusive.
        assertFalse(rule.due(flag = true, hasCanvas = false, decoding = true, nowMs = 0))
        assertTrue(rule.due(flag = true, hasCanvas = false, decoding = true, nowMs = 3_000))
        // A break (a real canvas appeared) restarts the wait.
        assertFalse(rule.due(flag = true, hasCanvas = true, decoding = true, nowMs = 4_000))
        // The false here and the true at 8_000 show that the 3 s count starts again after the
        // break, not from 0.
        assertFalse(rule.due(flag = true, hasCanvas = false, decoding = true, nowMs = 5_000))
        assertTrue(rule.due(flag = true, hasCanvas = false, decoding = true, nowMs = 8_000))
    }

    @Test
    fun windowMarginsAndColumnFallBackOnBogusInput() {
        // A negative third argument leaves the width at 1280.
        assertEquals(Size(1200, 480), CleanVideoSettings.uiWindow(1280, 480, 80, 480))
        assertEquals(Size(1280, 440), CleanVideoSettings.uiWindow(1280, 480, -5, 40))
        // Margins need exactly four values: three fall back to NONE. A negative entry is clamped
        // to 0 and the others are kept.
        assertEquals(ScreenMargins.NONE, CleanVideoSettings.screenMargins(intArrayOf(1, 2, 3)))
        assertEquals(ScreenMargins(0, 2, 3, 4), CleanVideoSettings.screenMargins(intArrayOf(-1, 2, 3, 4)))
        // No column when it is disabled or the width is 0; otherwise the column is wider than 0
        // and narrower than the canvas.
        assertEquals(0, CleanVideoSettings.sideColumnWidth(false, 800, 386))
        assertEquals(0, CleanVideoSettings.sideColumnWidth(true, 0, 386))
        assertTrue(CleanVideoSettings.sideColumnWidth(true, 800, 386) in 1 until 800)
    }

    @Test
    fun columnStateForcedOverridesMotionAndOnlyOverTheMap() {
        // Both cases with forced set give false for the first two fields despite guiding and
        // moving. With forced null, the third case follows motion. The second case leaves
        // phoneControl at its default.
        val inert = ColumnRule.state(DashLayout.MARGIN, guiding = true, moving = true, forced = true,
            appGridOpen = true, phoneControl = true)
        assertEquals(ColumnState(false, false, true), inert)
        val forcedOff = ColumnRule.state(DashLayout.INSETS, guiding = true, moving = true, forced = false,
            appGridOpen = false)
        assertEquals(ColumnState(false, false, false), forcedOff)
        val moving = ColumnRule.state(DashLayout.INSETS, guiding = false, moving = true, forced = null,
            appGridOpen = false, phoneControl = true)
        assertEquals(ColumnState(true, true, true), moving)
    }

    @Test
    fun frameWaiterWakesOnSignalAndEndsOnClose() {
        val ready = AtomicReference<ByteArray?>()
        // The supplier takes and clears the ready slot, so each signal can yield a frame once.
        val waiter = FrameWaiter { ready.getAndSet(null) }
        Thread { Thread.sleep(50); ready.set(byteArrayOf(1)); waiter.signal() }.start()
        // The frame is set before signal, so the woken poll finds it.
        assertEquals(1, waiter.poll(5_000)?.single()?.toInt())
        val started = System.nanoTime()
        Thread { Thread.sleep(50); waiter.close() }.start()
        // close must wake the waiting poll with null; the under-2 s check shows it did not just
        // hit the 5 s timeout.
        assertNull(waiter.poll(5_000))
        assertTrue(System.nanoTime() - started < 2_000_000_000L)
        val quiet = QuietRepeat(60_000)
        // Due at 0, not at 59_999, and due again at exactly 60_000.
        assertEquals(listOf(true, false, true), listOf(0L, 59_999L, 60_000L).map { quiet.due(it) })
    }
}
