package com.albeto.apphost.handlebar

/**
 * Collapses repeated losses into a single pending reclaim.
 *
 * A loss yields at most one pending reclaim; later losses while it is pending
 * yield nothing. A loss within [CaptureTimings.reclaimMinGapMs] of the previous
 * reclaim run is planned with report=false, so it stays quiet.
 *
 * No Android types; deterministic via the wall-clock param.
 */
class ReclaimRule(
    private val timings: CaptureTimings = CaptureTimings(),
) {
    private var lastReclaimMs: Long? = null
    private var pending: Boolean = false

    /**
     * The player was lost at [nowMs]: returns a plan if no reclaim is already
     * pending, else null.
     */
    fun onLost(nowMs: Long): ReclaimPlan? {
        // Stays set until onReclaimRan or cancel; until then every further loss returns null.
        if (pending) return null
        pending = true
        val last = lastReclaimMs
        val sinceLast = last?.let { nowMs - it }
        // The quiet plan waits the full gap from this loss, not the remainder: with a gap of 5000
        // and a run at 0, a loss at 3000 is delayed 5000.
        return if (sinceLast == null || sinceLast >= timings.reclaimMinGapMs) {
            // First loss, or one past the minimum gap: report it.
            ReclaimPlan(delayMs = timings.reclaimDelayMs, report = true)
        } else {
            // Too soon after the previous reclaim: stay quiet.
            ReclaimPlan(
                delayMs = timings.reclaimMinGapMs,
                report = false,
            )
        }
    }

    /** Called as the scheduled reclaim runs. */
    fun onReclaimRan(nowMs: Long) {
        // This run's time anchors the gap test for the next loss.
        lastReclaimMs = nowMs
        pending = false
    }

    /** Called when the pending reclaim is cancelled. */
    fun cancel() {
        pending = false
    }
}
