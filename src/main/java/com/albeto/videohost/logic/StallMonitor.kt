package com.albeto.videohost.logic

/**
 * Watches an encoder for stalls: input keeps arriving while no output does. The caller supplies
 * the clock so every edge remains deterministic under test.
 */
class StallMonitor {
    private var firstPictureSeen = false
    private var lastPictureMs = 0L
    private var lastFedMs: Long? = null
    /**
     * Not cleared by onNewInstance. It only re-arms once the motorcycle is back, so restarts
     * within one absence don't report again.
     */
    private var suppressionReported = false

    /** Called when the encoder being watched is about to be (re)created. */
    fun onNewInstance() {
        // A new instance must warm up again. A stale lastPictureMs would otherwise look like an
        // immediate stall.
        firstPictureSeen = false
        lastPictureMs = 0L
        lastFedMs = null
    }

    /** A frame was handed to the encoder at [nowMs]. */
    fun onInputFed(nowMs: Long) {
        lastFedMs = nowMs
    }

    /** A picture arrived from the encoder at [nowMs]. */
    fun onPicture(nowMs: Long) {
        firstPictureSeen = true
        lastPictureMs = nowMs
    }

    data class Evaluation(val verdict: StallVerdict, val reportSuppression: Boolean)

    /** Applies the rule and handles the edge-triggered report for suppression. */
    fun evaluate(nowMs: Long, motorcycleGone: Boolean): Evaluation {
        if (!motorcycleGone) suppressionReported = false
        val lastFed = lastFedMs
        // Silence before the first picture is treated as warm-up, not as a stall.
        if (!firstPictureSeen || lastFed == null) {
            return Evaluation(StallVerdict.NOTHING, reportSuppression = false)
        }
        val verdict = StallRule.evaluate(
            withoutOutputMs = nowMs - lastPictureMs,
            sinceInputMs = nowMs - lastFed,
            motorcycleGone = motorcycleGone
        )
        /**
         * Edge-triggered: only the first SUPPRESSED verdict in each absence is reported.
         */
        val report = verdict == StallVerdict.SUPPRESSED && !suppressionReported
        if (report) suppressionReported = true
        return Evaluation(verdict, report)
    }
}
