package br.com.albeto.safety

import kotlin.jvm.JvmStatic

/**
 * Pure decision logic for the SOS SMS retry policy, with no Android dependencies so it is
 * unit-testable directly. This object only answers "when is the next retry due".
 */
object SosSmsRetry {

    /**
     * Delay before the NEXT retry, or null to stop retrying, after [failedSends] failed attempts.
     * [alertActive] false (alert already over) always returns null. `failedSends == 1` maps to
     * [BACKOFF_MS]'s first entry, `2` to its second, and so on; any `failedSends` past the last
     * entry also returns null.
     */
    @JvmStatic
    fun nextRetryDelayMs(failedSends: Int, alertActive: Boolean): Long? {
        // Zero or negative counts are not failures yet, so no retry is scheduled.
        if (!alertActive || failedSends < 1) return null
        // 1 → 15,000, 2 → 30,000, 3 → 60,000, 4 → null, so each send gets at most three retries.
        return BACKOFF_MS.getOrNull(failedSends - 1)
    }

    /** How long to wait for a send confirmation. */
    const val CONFIRM_TIMEOUT_MS = 90_000L

    /** Delay before each successive retry, after the latest failure. */
    val BACKOFF_MS: List<Long> = listOf(15_000L, 30_000L, 60_000L)
}
