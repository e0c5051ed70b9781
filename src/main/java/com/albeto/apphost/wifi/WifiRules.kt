/*
 * Pure policy that maps flags and measured durations to a network mode, a refusal verdict, wait
 * times and displayed seconds.
 */
package com.albeto.apphost.wifi

object WifiRules {
    fun chooseMode(name: String?, passphrase: String?): WifiMode =
        if (name?.isNotBlank() == true && passphrase?.isNotEmpty() == true) {
            WifiMode.APP_ONLY
        } else {
            WifiMode.CONNECTED_NETWORK
        }

    /**
     * The limit is the lesser of the threshold and half the time-out: defaults with a 12000 ms
     * time-out give 2000, so 1999 counts as immediate.
     */
    fun isImmediateRefusal(durationMs: Long, timeoutMs: Long, timings: WifiTimings = WifiTimings()): Boolean =
        durationMs in 0..<minOf(timings.immediateThresholdMs, timeoutMs / 2)

    fun ordinaryWaitMs(everAcquired: Boolean, retryNumber: Int, timings: WifiTimings = WifiTimings()): Long = when {
        !everAcquired -> timings.waitBeforeFirstAcquisitionMs
        retryNumber <= 1 -> timings.firstRetryAfterLossMs
        else -> minOf(timings.retryStepMs * (retryNumber - 1), timings.retryCapMs)
    }

    fun waitAfterEndingMs(
        immediate: Boolean,
        consecutiveImmediate: Int,
        ordinaryWaitMs: Long,
        timings: WifiTimings = WifiTimings()
    ): Long {
        if (!immediate || consecutiveImmediate <= 0) return ordinaryWaitMs
        // The index clamps to the last rung: with defaults, 3 immediate refusals give 15000 and 6
        // give 30000.
        val ladder = timings.immediateLadderMs[minOf(consecutiveImmediate, timings.immediateLadderMs.size) - 1]
        return maxOf(ladder, ordinaryWaitMs)
    }

    /**
     * Rounds half up: 1499 ms shows 1 and 1500 ms shows 2.
     */
    fun shownSeconds(durationMs: Long): Long = if (durationMs < 0) 0 else (durationMs + 500) / 1_000
}
