package com.albeto.videohost.logic

/**
 * When a live encoder is wedged: input arriving, output stopped. The line is drawn in elapsed
 * time rather than frame counts.
 */
object StallRule {
    /** No picture for longer than this, while input is flowing, counts as wedged. */
    const val NO_OUTPUT_LIMIT_MS = 3_000L

    /** Input counts as flowing when a frame was fed within this window. */
    const val INPUT_FLOWING_WINDOW_MS = 1_000L

    fun evaluate(withoutOutputMs: Long, sinceInputMs: Long, motorcycleGone: Boolean): StallVerdict {
        // Both bounds are strict. At exactly 3000 ms without output, or input exactly 1000 ms ago,
        // it is not wedged.
        val wedged = withoutOutputMs > NO_OUTPUT_LIMIT_MS && sinceInputMs < INPUT_FLOWING_WINDOW_MS
        if (!wedged) return StallVerdict.NOTHING
        return if (motorcycleGone) StallVerdict.SUPPRESSED else StallVerdict.RESTART
    }
}
