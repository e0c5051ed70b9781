package br.com.albeto.navigation

import org.junit.Assert.assertEquals
import org.junit.Test

class MotionLatchTest {

    /** Riding speed sets it at once; it clears only after a stop (or no speed) lasting the window. */
    @Test
    fun clearsOnlyAfterAStopLastingTheWindow() {
        val latch = MotionLatch(3000L)
        val seen = listOf(0f to 0L, 30f to 1000L, 2f to 2000L, Float.NaN to 4999L, 40f to 5000L, 1f to 6000L, 0f to 9000L)
            .map { (kmh, at) -> latch.update(kmh, at) }
        assertEquals(listOf(false, true, true, true, true, true, false), seen)
    }
}
