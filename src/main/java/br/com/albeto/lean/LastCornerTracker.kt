package br.com.albeto.lean

import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Remembers the lean reached on the most recent completed corner in each direction, so the HUD can
 * show it as a small faded shadow behind the live beam. Pure: [add]/[shadows] take `nowMs`
 * explicitly.
 */
class LastCornerTracker {
    private var hasPrevious = false
    private var previousMs = 0L
    private var previousDeg = 0f
    private var cornerSide = 0 // -1 left, 1 right, 0 not cornering
    private var cornerPeak = 0f
    private var leftDeg = 0
    private var leftEndedMs = 0L
    private var rightDeg = 0
    private var rightEndedMs = 0L

    /**
     * NaN samples are dropped entirely and do not update the previous sample.
     */
    fun add(nowMs: Long, leanDeg: Float) {
        if (leanDeg.isNaN()) return
        // False on the first sample, when time runs backwards, or after a gap over MAX_GAP_MS.
        // Such a sample can still end a corner but cannot start one or raise its peak.
        val kept = hasPrevious && nowMs >= previousMs && (nowMs - previousMs) <= MAX_GAP_MS
        val priorDeg = previousDeg
        hasPrevious = true
        previousMs = nowMs
        previousDeg = leanDeg

        // Corner end: the lean came back inside END_DEG from the side we were cornering to.
        if (cornerSide != 0 && cornerSide * leanDeg < END_DEG) {
            // The peak is stored as a positive magnitude on that side, rounded, e.g. 23.6 becomes
            // 24.
            val peak = cornerPeak.roundToInt()
            if (cornerSide < 0) { leftDeg = peak; leftEndedMs = nowMs } else { rightDeg = peak; rightEndedMs = nowMs }
            cornerSide = 0
        }

        if (!kept) return

        if (cornerSide != 0) {
            // Mid-corner: track the peak lean on that side, taking the smaller of the two
            // consecutive samples so a single outlier cannot raise it.
            val s = cornerSide
            val sample = minOf(priorDeg * s, leanDeg * s)
            // E.g. samples 20, 35, 22 give pair minimums 20 and 22, so the peak is 22, not 35.
            cornerPeak = maxOf(cornerPeak, sample)
            return
        }

        // Start: |lean| crossed START_DEG this gap on the same side the previous sample was on.
        val side = if (leanDeg >= 0) 1 else -1
        // Both samples must be past START_DEG: prior 9 and now 12 does not start a corner, but
        // prior 11 and now 12 does, with peak 11.
        if (abs(leanDeg) >= START_DEG && priorDeg * side >= START_DEG) {
            cornerSide = side
            cornerPeak = minOf(priorDeg * side, leanDeg * side)
            // A new corner on a side clears that side's finished-corner mark.
            if (side < 0) leftDeg = 0 else rightDeg = 0
        }
    }

    fun shadows(nowMs: Long): CornerShadows {
        // A mark shows for EXPIRY_MS after its corner ended; a nowMs before the end time still
        // shows it.
        val l = if (leftDeg > 0 && (nowMs - leftEndedMs) < EXPIRY_MS) leftDeg else 0
        val r = if (rightDeg > 0 && (nowMs - rightEndedMs) < EXPIRY_MS) rightDeg else 0
        return if (l == 0 && r == 0) CornerShadows.NONE else CornerShadows(l, r)
    }

    /**
     * End times are left as they are; with both degrees at zero, no mark shows until a new corner
     * sets one.
     */
    fun reset() {
        hasPrevious = false
        cornerSide = 0
        cornerPeak = 0f
        leftDeg = 0
        rightDeg = 0
    }

    companion object {
        const val START_DEG = 10f
        const val END_DEG = 5f
        const val CONFIRM_SAMPLES = 2
        const val EXPIRY_MS = 90_000L
        const val MAX_GAP_MS = 3000L // age out across long lean-source gaps
    }
}
