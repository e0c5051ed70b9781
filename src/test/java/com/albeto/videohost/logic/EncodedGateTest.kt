/*
 * Tests EncodedGate. Access units are dropped until parameter sets are known and until a key frame
 * starts the queue, and key frames leave with the sets in front. A full queue either drops its
 * oldest unit or discards everything and waits for a key frame, depending on the policy.
 */
package com.albeto.videohost.logic

import com.albeto.videohost.QueueOverflowPolicy
import com.albeto.videohost.logic.EncodedGate.Outcome
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class EncodedGateTest {
    /**
     * The byte after each header byte is a marker so units can be told apart; delta(n) ends in n.
     */
    private val sets = byteArrayOf(0, 0, 0, 1, 0x67, 1, 0, 0, 0, 1, 0x68, 2)
    private val key = byteArrayOf(0, 0, 0, 1, 0x65, 3)
    private fun delta(n: Int) = byteArrayOf(0, 0, 0, 1, 0x41, n.toByte())

    @Test
    fun keyFramesWaitForParameterSetsAndCarryThem() {
        val gate = EncodedGate(4, QueueOverflowPolicy.DROP_OLDEST)
        assertEquals(Outcome.DROPPED_NO_PARAMETER_SETS, gate.onAccessUnit(key, keyFrame = true))
        gate.onParameterSets(sets)
        // The queue starts at a key frame.
        assertEquals(Outcome.DROPPED_WAITING_FOR_KEY_FRAME, gate.onAccessUnit(delta(1), keyFrame = false))
        assertEquals(Outcome.QUEUED, gate.onAccessUnit(key, keyFrame = true))
        // poll returns the stored sets and the key frame joined into one array.
        assertArrayEquals(sets + key, gate.poll())
        // A key frame that already has its SPS is not given a second copy.
        gate.onAccessUnit(sets + key, keyFrame = true)
        assertArrayEquals(sets + key, gate.poll())
        // A new encoder's parameter sets are not known yet.
        gate.resetForNewEncoder()
        assertEquals(Outcome.DROPPED_NO_PARAMETER_SETS, gate.onAccessUnit(key, keyFrame = true))
        assertNull(gate.poll())
    }

    @Test
    fun overflowDropsOldestOrResyncsAtKeyFrame() {
        val oldest = EncodedGate(2, QueueOverflowPolicy.DROP_OLDEST).apply { onParameterSets(sets) }
        oldest.onAccessUnit(key, true)
        oldest.onAccessUnit(delta(1), false)
        // With capacity 2, the third unit pushes out the key frame. That counts one discard, and
        // the queue now starts at delta 1.
        assertEquals(Outcome.QUEUED_DROPPING_OLDEST, oldest.onAccessUnit(delta(2), false))
        assertEquals(1L, oldest.discardedForOverflow)
        assertArrayEquals(delta(1), oldest.poll())

        val resync = EncodedGate(2, QueueOverflowPolicy.RESYNC_ON_KEY_FRAME).apply { onParameterSets(sets) }
        resync.onAccessUnit(key, true)
        resync.onAccessUnit(delta(1), false)
        // Under resync, the queued key frame, delta 1 and the incoming delta 2 are all discarded
        // (3 units). The queue is left empty and the outcome asks for a key frame.
        val outcome = resync.onAccessUnit(delta(2), false)
        assertEquals(Outcome.DROPPED_FOR_RESYNC, outcome)
        assertTrue(outcome.overflow && outcome.wantsKeyFrame)
        assertEquals(3L, resync.discardedForOverflow)
        assertNull(resync.poll())
        // Deltas keep being dropped until a key frame arrives, which is queued with the sets in
        // front again.
        assertEquals(Outcome.DROPPED_WAITING_FOR_KEY_FRAME, resync.onAccessUnit(delta(3), false))
        assertEquals(Outcome.QUEUED, resync.onAccessUnit(key, true))
        assertArrayEquals(sets + key, resync.poll())
    }
}
