/*
 * Drives LedWriteQueue with a clock the test owns, passed in milliseconds. One frame is in flight
 * at a time until onWritten, onBusy or onTimeout settles it. User frames coalesce per kind and go
 * before stream frames, and busy frames are retried after a back-off and dropped after two
 * seconds. Each frame is a single byte, so its value names it.
 */
package br.com.albeto.accessory

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class LedWriteQueueTest {
    private fun f(v: Int) = byteArrayOf(v.toByte())

    @Test
    fun userFramesCoalescePerKindBehindTheFrameInFlight() {
        val q = LedWriteQueue(maxUserFrames = 3)
        q.offerUser(LedFrameKind.COLOR, f(1))
        assertArrayEquals(f(1), q.next(0))
        q.offerUser(LedFrameKind.COLOR, f(2))
        q.offerUser(LedFrameKind.BRIGHTNESS, f(3))
        q.offerUser(LedFrameKind.COLOR, f(4)) // replaces 2, not the one in flight
        // The count of three includes the in-flight frame plus the pending COLOR and BRIGHTNESS
        // frames, so a new POWER kind is refused rather than evicting anything.
        assertEquals(3, q.pendingUser)
        assertFalse(q.offerUser(LedFrameKind.POWER, f(5)))
        assertNull(q.next(1)) // one write at a time
        q.onWritten()
        // COLOR keeps the place it took when frame 2 was offered, so its replacement, frame 4,
        // still goes before BRIGHTNESS.
        assertArrayEquals(f(4), q.next(2)); q.onWritten()
        assertArrayEquals(f(3), q.next(3)); q.onWritten()
        assertTrue(q.isIdle)
    }

    @Test
    fun busyRetriesAfterTheBackOffAndGivesUpAfterTwoSeconds() {
        val q = LedWriteQueue()
        q.offerUser(LedFrameKind.POWER, f(1))
        q.offerUser(LedFrameKind.COLOR, f(2))
        assertArrayEquals(f(1), q.next(1000))
        assertNull(q.onBusy(1000))
        assertNull(q.next(1010))
        // The busy at 1000 holds the frame back for 18 ms, so nothing is handed out at 1010 and
        // the wake time is 1018.
        assertEquals(1018L, q.wakeAt(1010))
        assertArrayEquals(f(1), q.next(1018))
        // This busy comes 2000 ms after the frame was first handed out at 1000, so the queue gives
        // up on POWER, returns its kind and moves on to COLOR.
        assertEquals(LedFrameKind.POWER, q.onBusy(3000))
        assertEquals(1, q.gaveUp)
        assertArrayEquals(f(2), q.next(3018))
    }

    @Test
    fun streamKeepsTheLatestPerKindRoundRobinAndLostCallbacksCountAsWritten() {
        val q = LedWriteQueue()
        q.offerStream(LedFrameKind.COLOR, f(1))
        q.offerStream(LedFrameKind.COLOR, f(2))
        q.offerStream(LedFrameKind.BRIGHTNESS, f(3))
        assertArrayEquals(f(2), q.next(0))
        q.offerStream(LedFrameKind.COLOR, f(4))
        assertFalse(q.onTimeout(299))
        // A write with no callback after 300 ms counts as written and raises lostCallbacks.
        assertTrue(q.onTimeout(300))
        assertEquals(1, q.lostCallbacks)
        // BRIGHTNESS goes before the newer COLOR frame 4 because stream kinds take turns.
        assertArrayEquals(f(3), q.next(300)); q.onWritten()
        // A user frame goes before any stream frame.
        q.offerUser(LedFrameKind.POWER, f(9))
        assertArrayEquals(f(9), q.next(301)); q.onWritten()
        assertArrayEquals(f(4), q.next(302))
        q.clearStream()
        q.onBusy(303) // a cancelled stream frame is not restored
        assertTrue(q.isIdle)
    }

    @Test
    fun batchesReplaceTheirKindsAllOrNothingAndPaletteFramesAreSpaced() {
        val q = LedWriteQueue(maxUserFrames = 4)
        q.offerUser(LedFrameKind.EFFECT, f(1))
        q.offerUser(LedFrameKind.POWER, f(2))
        val plan = listOf(
            LedQueuedFrame(LedFrameKind.CUSTOM_EFFECT, f(3)),
            LedQueuedFrame(LedFrameKind.CUSTOM_PALETTE, f(4)),
            LedQueuedFrame(LedFrameKind.CUSTOM_PALETTE, f(5)),
        )
        // These four frames would need five slots alongside the kept POWER frame, against a limit
        // of four, and the batch also repeats a kind. The refusal changes nothing, so EFFECT and
        // POWER both stay pending.
        assertFalse(q.offerUserBatch(plan + plan.take(1), setOf(LedFrameKind.EFFECT)))
        assertEquals(2, q.pendingUser)
        // Three frames plus POWER fill exactly four slots, and the batch replaces the queued
        // EFFECT.
        assertTrue(q.offerUserBatch(plan, setOf(LedFrameKind.EFFECT)))
        val sent = ArrayList<Int>()
        var now = 0L
        // When next gives nothing, the clock jumps to wakeAt; the !! asserts that a wake time
        // exists whenever frames are still pending.
        while (!q.isIdle) {
            val frame = q.next(now)
            if (frame != null) { sent += frame[0].toInt(); q.onWritten() } else now = q.wakeAt(now)!!
        }
        assertEquals(listOf(2, 3, 4, 5), sent)
        assertEquals(100L, now) // the second palette slot waited PALETTE_GAP_MS
    }
}
