package br.com.albeto.safety

import kotlin.jvm.JvmStatic

/**
 * Pure decision logic for the fall/SOS alert, with no Android dependencies so it is
 * unit-testable directly. [SosAlert] owns the Android I/O and delegates these pieces here.
 */
object SosAlertRules {

    /** Length of the "did you fall?" window before an automatic SMS is sent. */
    const val COUNTDOWN_MS = 30_000L

    /**
     * Whole seconds left on a countdown ending at [endsAtMs], sampled at [nowMs]. Rounds up so
     * the display never shows `0` while any time is left, and clamps negatives (`nowMs` past
     * `endsAtMs`) to `0`.
     */
    @JvmStatic
    fun secondsLeft(endsAtMs: Long, nowMs: Long): Int {
        val remaining = (endsAtMs - nowMs).coerceAtLeast(0L)
        // Rounds up. 1,001 ms left gives (1001 + 999) / 1000 = 2, exactly 1,000 ms gives 1, and 0
        // ms gives 0.
        return ((remaining + 999) / 1000).toInt()
    }

    /**
     * Whether a newly-arrived alert may displace the current one while [counting].
     *
     * - not counting                          → admitted (nothing to displace).
     * - counting, current is a test, new real → admitted (a real alert takes over a test).
     * - otherwise                             → refused.
     */
    @JvmStatic
    fun admits(counting: Boolean, currentIsTest: Boolean, newIsTest: Boolean): Boolean =
        !counting || (currentIsTest && !newIsTest)
}
