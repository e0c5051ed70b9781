/*
 * Steps FramePacer through explicit millisecond times. Nothing is drawn until an output is
 * attached, and idle redraws come once per 1,000 ms. Live draws come at most once per 42 ms
 * interval, and without a new picture a live redraw comes 2,000 ms after the last one.
 */
package com.albeto.videohost.logic

import org.junit.Assert.assertEquals
import org.junit.Test

class FramePacerTest {
    @Test
    fun idleUntilAPictureThenCappedLiveDrawsAndStillRedraws() {
        val pacer = FramePacer()
        assertEquals(DrawAction.NONE, pacer.onTick(0, false))
        pacer.onOutputAttached()
        assertEquals(DrawAction.IDLE, pacer.onTick(0, false))
        pacer.onIdleDrawn(0)
        assertEquals(DrawAction.NONE, pacer.onTick(999, false))
        assertEquals(DrawAction.IDLE, pacer.onTick(1_000, false))

        assertEquals(DrawAction.LIVE, pacer.onPictureLatched(1_000))
        pacer.onLiveDrawn(1_000)
        // Within the default 42 ms interval the picture is owed to the tick.
        assertEquals(DrawAction.NONE, pacer.onPictureLatched(1_020))
        // The delay is the rest of the interval: 1,000 + 42 - 1,020 = 22.
        assertEquals(22L, pacer.nextTickDelayMs(1_020, false))
        assertEquals(DrawAction.NONE, pacer.onTick(1_041, false))
        assertEquals(DrawAction.LIVE, pacer.onTick(1_042, false))
        pacer.onLiveDrawn(1_042)
        // No new picture arrived, so the next live draw is due 2,000 ms after the one at 1,042.
        assertEquals(DrawAction.NONE, pacer.onTick(3_041, false))
        assertEquals(DrawAction.LIVE, pacer.onTick(3_042, false))

        pacer.setFrameCap(100)
        // Checks the interval set by a cap of 100, and below, by a cap of 0.
        assertEquals(16L, pacer.minIntervalMs)
        pacer.setFrameCap(0)
        assertEquals(100L, pacer.minIntervalMs)
    }
}
