package br.com.albeto.safety

/**
 * Pure crash-detection logic, fed with monotonic time and scalar
 * readings. It has no Android dependencies.
 *
 * The confirmation requirements push the false-positive rate down:
 * a hard jolt while the rider was riding fast, followed by a
 * sustained stop *without* riding on. A stop with no jolt before it
 * stays silent, and riding on steadily after a jolt cancels it.
 */
class CrashLogic(
    /** Total acceleration (g) that counts as an impact sample. */
    private val thresholdG: Double = 4.0,
    /** Speed that counts as riding (km/h). */
    private val speedBeforeKmh: Double = 20.0,
    private val windowBeforeMs: Long = 10_000,
    /** Speed below which we see ourselves as stopped (km/h). */
    private val stillSpeedKmh: Double = 5.0,
    private val windowAfterMs: Long = 15_000,
    private val stillTimeMs: Long = 5_000,
    /** A GPS gap longer than this means there was no evidence of
     *  stillness, so the still accumulator restarts. */
    private val maxSpeedGapMs: Long = 3_000,
    private val minIntervalMs: Long = 120_000,
    /** Impact samples required before an event arms. A single
     *  accelerometer spike should not start the long crash evaluator. */
    private val impactSamples: Int = 2,
    private val impactWindowMs: Long = 1_000,
    /** A single sample this large is strong enough to arm
     *  without waiting for the bounded confirmation above. */
    private val strongPeakG: Double = 6.0,
    /** How long riding speed must be held after the peak for the
     *  event to be cancelled. */
    private val keepRidingMs: Long = 4_000,
    private val keepRidingDropKmh: Double = 20.0,
) {
    private data class Reading(val t: Long, val kmh: Double)

    private val history = ArrayDeque<Reading>()
    private var peakAt: Long? = null
    private var peakG = 0.0
    private var stillSince: Long? = null
    private var lastStill: Long? = null
    private var lastFired: Long? = null
    private var candidateAt: Long? = null
    private var candidateCount = 0
    private var candidateG = 0.0

    /** True while an acceleration event is armed and still being
     *  evaluated. Callers use it to avoid reporting every change in
     *  a long crash/stop interval. */
    val evaluating: Boolean get() = peakAt != null

    /** Feed one accelerometer sample (time in ms, total
     *  acceleration in g). Only arms an event and always returns
     *  false; confirmation comes from [speed]. NaN counts as no
     *  reading, not as crash proof. */
    fun acceleration(t: Long, g: Double): Boolean {
        peakAt?.let {
            // An armed event expires 15 + 5 + 3 = 23 s after its peak, even if no GPS ticks
            // arrive.
            if (t - it > windowAfterMs + stillTimeMs + maxSpeedGapMs) discard()
        }
        // NaN compares false, so it needs its own check to stay out of the logic.
        if (g.isNaN() || g < thresholdG) return false
        // After a crash fires, new peaks are ignored for 120 s.
        if (lastFired?.let { t - it < minIntervalMs } == true) return false
        if (!wasMoving(t)) return false

        // While an event is armed, a larger peak re-arms it and restarts every window from the new
        // time. Smaller peaks are ignored.
        peakAt?.let {
            if (g > peakG) arm(t, g)
            return false
        }

        if (g >= strongPeakG) {
            arm(t, g)
            return false
        }

        val start = candidateAt
        // The 1 s window counts from the first candidate sample. Samples at 0 and 800 ms arm an
        // event, but samples at 0 and 1200 ms start a new candidate.
        if (start == null || t < start || t - start > impactWindowMs) {
            candidateAt = t
            candidateCount = 1
            candidateG = g
        } else {
            candidateCount += 1
            candidateG = maxOf(candidateG, g)
        }
        // The event arms at the latest sample's time with the highest g seen among the candidates.
        if (candidateCount >= impactSamples) arm(t, candidateG)
        return false
    }

    fun speed(t: Long, kmh: Double): Boolean {
        if (kmh.isNaN() || kmh < 0) return false
        history.addLast(Reading(t, kmh))
        // History holds 10 + 15 + 5 = 30 s of readings, enough for wasMoving and kept.
        while (history.isNotEmpty() &&
            t - history.first().t > windowBeforeMs + windowAfterMs + stillTimeMs
        ) {
            history.removeFirst()
        }

        val armedAt = peakAt ?: return false
        // Readings older than the peak cannot confirm or cancel it.
        if (t < armedAt) return false

        if (kmh > stillSpeedKmh) {
            // Moving again resets the stillness; riding on past the
            // window, or steadily since the peak, cancels the event.
            stillSince = null
            lastStill = null
            if (t - armedAt > windowAfterMs || kept(armedAt, t, kmh)) discard()
            return false
        }

        // Stillness stays continuous only if the previous still reading is at most 3 s old.
        val continuous = stillSince != null &&
            lastStill?.let { t - it <= maxSpeedGapMs } == true
        if (!continuous) {
            val afterWindowMs = t - armedAt
            // A new still run must begin within 15 s of the peak. A run already under way may
            // finish after that.
            if (afterWindowMs > windowAfterMs) {
                discard()
                return false
            }
            stillSince = t
        }
        lastStill = t
        // With a peak at 0 s and still readings every second from 2 s, the crash fires at 7 s.
        if (t - stillSince!! >= stillTimeMs) {
            lastFired = t
            discard()
            return true
        }
        return false
    }

    private fun kept(peak: Long, now: Long, nowKmh: Double): Boolean {
        if (nowKmh < speedBeforeKmh) return false
        // Only a continuous run of riding-speed readings since the
        // peak, lasting at least keepRidingMs and without a large
        // speed drop, cancels the event.
        for (i in history.indices.reversed()) {
            val r = history[i]
            if (r.t < peak || r.kmh < speedBeforeKmh) return false
            if (now - r.t >= keepRidingMs) {
                return nowKmh >= r.kmh - keepRidingDropKmh
            }
        }
        return false
    }

    /** Evidence that the rider was riding before the event: at least
     *  one reading at or above [speedBeforeKmh] within
     *  [windowBeforeMs] before [t]. */
    private fun wasMoving(t: Long): Boolean {
        if (history.isEmpty()) return false
        for (r in history) {
            // Readings later than the sample are skipped, so only speed before the jolt counts.
            if (r.t > t) continue
            if (t - r.t > windowBeforeMs) continue
            if (r.kmh >= speedBeforeKmh) return true
        }
        return false
    }

    private fun arm(t: Long, g: Double) {
        peakAt = t
        peakG = g
        stillSince = null
        lastStill = null
        clearCandidate()
    }

    private fun discard() {
        peakAt = null
        peakG = 0.0
        stillSince = null
        lastStill = null
        clearCandidate()
    }

    private fun clearCandidate() {
        candidateAt = null
        candidateCount = 0
        candidateG = 0.0
    }
}
