package br.com.albeto.accessory.music

import kotlin.math.sqrt

/**
 * Streaming beat detector for the Effects "beat" follow: feed one energy
 * value per analysis frame to [feed]; it answers true on the frame a
 * beat hits.
 *
 * Adaptive scheme: mean + [threshold] × standard deviation over a rolling
 * window, plus a proportional [MIN_RATIO] floor and the absolute [minEnergy]
 * floor. One rising edge per beat, at most once per [refractoryMs], and
 * frames before MIN_HISTORY worth of history never fire.
 */
class BeatDetector(
    private val windowMs: Long = 1_500L,
    private val refractoryMs: Long = 230L,
    private val minEnergy: Double = 0.0001,
) {
    var threshold = 1.4
    private val energies = DoubleArray(CAPACITY)
    private val times = LongArray(CAPACITY)
    private var filled = 0
    private var next = 0
    /**
     * Starts far in the past so the first beat passes the refractory check, and half of MIN_VALUE
     * keeps nowMs - lastBeatAt from overflowing.
     */
    private var lastBeatAt = Long.MIN_VALUE / 2
    private var wasAbove = false

    /** Logs one frame's energy; true iff this frame starts a new beat. */
    fun feed(energy: Double, nowMs: Long): Boolean {
        var count = 0
        var sum = 0.0
        for (i in 0 until filled) {
            // Only frames within windowMs count; the ring of CAPACITY frames caps the history even
            // when frames arrive faster.
            if (nowMs - times[i] <= windowMs) {
                sum += energies[i]
                count++
            }
        }
        var beat = false
        // Until MIN_HISTORY frames are in the window, no beat fires and wasAbove keeps its value.
        if (count >= MIN_HISTORY) {
            val mean = sum / count
            var varacc = 0.0
            for (i in 0 until filled) {
                if (nowMs - times[i] <= windowMs) varacc += (energies[i] - mean) * (energies[i] - mean)
            }
            val sd = sqrt(varacc / count)
            val above = energy > mean + threshold * sd &&
                energy > mean * MIN_RATIO &&
                energy > minEnergy
            // Fires only on the frame that crosses above, not on every frame that stays above.
            beat = above && !wasAbove && nowMs - lastBeatAt >= refractoryMs
            wasAbove = above
        }
        // The current frame is stored after the stats so it is never compared against itself.
        energies[next] = energy
        times[next] = nowMs
        next = (next + 1) % CAPACITY
        if (filled < CAPACITY) filled++
        if (beat) lastBeatAt = nowMs
        return beat
    }

    fun reset() {
        filled = 0
        next = 0
        lastBeatAt = Long.MIN_VALUE / 2
        wasAbove = false
    }

    private companion object {
        const val CAPACITY = 96
        const val MIN_HISTORY = 8
        const val MIN_RATIO = 1.25
    }
}
