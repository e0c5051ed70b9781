/*
 * Walks DecoderStartGate through five failures and a success, checking each back-off wait and when
 * the host is told.
 */
package com.albeto.videohost.logic

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class DecoderStartGateTest {
    @Test
    fun failuresBackOffAndEveryFifthIsReported() {
        val gate = DecoderStartGate()
        assertTrue(gate.mayAttempt(0))
        val first = gate.onFailure(1_000)
        assertEquals(1, first.consecutiveFailures)
        assertEquals(500L, first.waitMs)
        assertFalse(first.tellHost)
        // The wait counts from the failure time, so 1,000 + 500 is the first moment an attempt is
        // allowed.
        assertFalse(gate.mayAttempt(1_499))
        assertTrue(gate.mayAttempt(1_500))

        // Waits grow from 500 to 1,000, 2,000 and 5,000 over the first four failures.
        assertEquals(1_000L, gate.onFailure(1_500).waitMs)
        assertEquals(2_000L, gate.onFailure(3_000).waitMs)
        assertEquals(5_000L, gate.onFailure(5_000).waitMs)
        val fifth = gate.onFailure(10_000)
        assertTrue(fifth.tellHost)
        // The fifth failure at 10,000 still blocks at 14,999.
        assertFalse(gate.mayAttempt(14_999))

        // A success ends the streak: no wait, and the next failure starts again at 500 ms.
        gate.onSuccess()
        assertTrue(gate.mayAttempt(10_001))
        assertEquals(500L, gate.onFailure(10_001).waitMs)
    }
}
