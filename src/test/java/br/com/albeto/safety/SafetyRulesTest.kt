/*
 * Tests the crash detector and the SOS helpers as plain functions. CrashLogic is fed timestamped
 * speed and acceleration samples. The remaining checks pin down countdown rounding, which alert
 * may replace a running one, SMS retry delays, multipart SMS outcomes and the message texts.
 */
package br.com.albeto.safety

import br.com.albeto.safety.SmsContactStatus.FAILED
import br.com.albeto.safety.SmsContactStatus.RETRYING
import br.com.albeto.safety.SmsContactStatus.SENT
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SafetyRulesTest {
    /** Riding at 60 km/h, then a [peakG] jolt at 10 s, then the speeds [after] one a second. */
    private fun crash(peakG: Double, after: List<Double>): Boolean {
        val c = CrashLogic()
        var fired = false
        // speed() is called before the ||, so it runs on every sample. Once fired turns true it
        // stays true.
        for (t in 0..9) fired = c.speed(t * 1000L, 60.0) || fired
        c.acceleration(10_000, peakG)
        after.forEachIndexed { i, kmh -> fired = c.speed(11_000L + i * 1000, kmh) || fired }
        return fired
    }

    @Test
    fun crashIsAJoltAtSpeedThenStillness() {
        assertTrue(crash(7.0, List(6) { 0.0 }))
        assertFalse(crash(3.0, List(6) { 0.0 })) // no jolt: an ordinary stop
        assertFalse(crash(4.5, List(6) { 0.0 })) // one 4.5 g sample alone does not arm
        assertFalse(crash(7.0, List(8) { 55.0 } + List(6) { 0.0 })) // rode on
        assertFalse(crash(7.0, List(4) { 0.0 })) // not still long enough
        val parked = CrashLogic()
        parked.speed(0, 0.0)
        parked.acceleration(1000, 9.0)
        // A jolt at 0 km/h does not even start an evaluation, unlike the jolts at 60 km/h.
        assertFalse(parked.evaluating) // a dropped phone while stopped
    }

    @Test
    fun countdownAndSmsRetry() {
        assertEquals(30, SosAlertRules.secondsLeft(30_000, 0))
        // The remaining time rounds up to whole seconds, so 1,001 ms gives 2. It never goes below
        // 0.
        assertEquals(2, SosAlertRules.secondsLeft(1_001, 0))
        assertEquals(0, SosAlertRules.secondsLeft(0, 5_000))
        // A real alert may replace a running test countdown, but a test may not replace a real
        // one.
        assertTrue(SosAlertRules.admits(counting = true, currentIsTest = true, newIsTest = false))
        assertFalse(SosAlertRules.admits(counting = true, currentIsTest = false, newIsTest = true))
        // The retry delay doubles from 15 s on each attempt, and there is no fourth retry. With
        // false, there is no retry at all.
        assertEquals(listOf(15_000L, 30_000L, 60_000L, null), (1..4).map { SosSmsRetry.nextRetryDelayMs(it, true) })
        assertNull(SosSmsRetry.nextRetryDelayMs(1, false))

        val parts = SmsSendTracker(2)
        // Part 1 succeeding first leaves the message pending until part 0 also succeeds. A single
        // failed part fails the whole message at once.
        assertEquals(SmsSendTracker.Outcome.PENDING, parts.partResult(1, true))
        assertEquals(SmsSendTracker.Outcome.SENT, parts.partResult(0, true))
        assertEquals(SmsSendTracker.Outcome.FAILED, SmsSendTracker(2).partResult(0, false))

        val statuses = listOf("Ana" to FAILED, "Bia" to SENT, "Caio" to RETRYING)
        // The summary groups contacts by status, sent first, then retrying, then failed, whatever
        // their order in the list.
        assertEquals("SMS enviado para: Bia\nFalhou para: Caio — tentando de novo\nFalhou para: Ana", SosSmsText.summary(statuses))
        assertTrue(SosSmsText.pending(statuses))
        assertTrue(SosSmsText.anySent(statuses))
        assertTrue(SosMessage.text("10:30", -23.5, -46.6).contains("https://maps.google.com/?q=-23.500000,-46.600000"))
        assertTrue(SosMessage.text("10:30", Double.NaN, -46.6).contains("Localização indisponível."))
    }
}
