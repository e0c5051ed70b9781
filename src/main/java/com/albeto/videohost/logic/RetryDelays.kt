package com.albeto.videohost.logic

object RetryDelays {
    /**
     * How long to wait before retrying decoder start, indexed by the number of consecutive
     * failures: 500 / 1000 / 2000 ms, then 5 s from then on.
     */
    fun decoderStartWaitMs(consecutiveFailures: Int): Long = when {
        // Zero or negative counts get the same shortest wait as a single failure.
        consecutiveFailures <= 1 -> 500L
        consecutiveFailures == 2 -> 1_000L
        consecutiveFailures == 3 -> 2_000L
        else -> 5_000L
    }

    /** Encoder retries back off 1 s / 2 s / then 5 s. */
    fun encoderRetryDelayMs(attempt: Int): Long = when {
        // Encoder attempts count from zero, unlike decoder failures, which count from one.
        // Negatives also get the first step.
        attempt <= 0 -> 1_000L
        attempt == 1 -> 2_000L
        else -> 5_000L
    }

    /** Only every fifth consecutive decoder failure is reported. */
    fun decoderFailureIsReported(consecutiveFailures: Int): Boolean =
        consecutiveFailures > 0 && consecutiveFailures % REPORT_STREAK_STRIDE == 0

    /** Streak lengths that are multiples of this value are reported. */
    private const val REPORT_STREAK_STRIDE = 5
}
