package br.com.albeto.accessory.music

import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * Conditions the phone microphone before it reaches the musical analysis.
 *
 * A gate stays open for [holdMs] after the last block whose RMS reached [quietRms]; while it is closed
 * the output is silence. While open, a peak-following gain lifts quiet sources toward [targetPeak],
 * bounded by [maxGain]. The tracked peak decays over [releaseMs] of wall time.
 */
class MicConditioner(
    private val quietRms: Double = DEFAULT_QUIET_RMS,
    private val holdMs: Long = 400,
    /** Peak level the gain aims for; an already loud source remains at unity gain. */
    private val targetPeak: Double = 0.5,
    /** Ceiling for the gain; also sets the peak floor (targetPeak / maxGain). */
    private val maxGain: Double = 100.0,
    private val releaseMs: Double = 8_000.0,
) {
    /**
     * Starts at the peak floor, so the first open block can get up to maxGain (0.5 / 0.005 = 100).
     */
    private var smoothedPeak = targetPeak / maxGain
    var gain = 1.0
        private set
    private var lastMs: Long? = null

    private var lastSoundAt: Long? = null
    private var startedAt: Long? = null

    // Statistics for the next summary: raw RMS range and how many blocks passed the gate.
    private var blocks = 0
    private var openBlocks = 0
    private var rawMin = 0.0
    private var rawMax = 0.0

    /** Milliseconds since the last block loud enough to count as sound, or since the first block. */
    fun quietForMs(nowMs: Long): Long {
        val since = lastSoundAt ?: startedAt ?: return 0L
        return max(0L, nowMs - since)
    }

    /** Summary of the window drained since the last call, or null when nothing was analyzed. */
    fun takeSummary(): String? {
        if (blocks == 0) return null
        val summary = "mic raw ${Pcm.dbfs(rawMin)}..${Pcm.dbfs(rawMax)} dBFS, " +
            "gain x${(gain * 10).roundToInt() / 10.0}, sound ${openBlocks * 100 / blocks}%"
        // rawMin and rawMax are not cleared here; note() reseeds them when blocks is 0.
        blocks = 0
        openBlocks = 0
        return summary
    }

    /**
     * Returns false while the gate is closed; the block in [out] is then zeroed. On true, the conditioned
     * block is available in [out].
     */
    fun process(input: FloatArray, offset: Int, count: Int, out: ShortArray, nowMs: Long): Boolean {
        if (startedAt == null) startedAt = nowMs
        // Clamped to the input left after offset and to the out capacity. A negative count or
        // offset gives 0.
        val n = min(count, min(input.size - offset, out.size)).coerceAtLeast(0)
        // An empty block leaves lastSoundAt and the statistics untouched and only reports the
        // gate.
        if (n == 0) return isOpen(nowMs)

        var sumSq = 0.0
        var peak = 0.0
        for (i in 0 until n) {
            val sample = input[offset + i].toDouble()
            sumSq += sample * sample
            peak = max(peak, abs(sample))
        }
        val rms = sqrt(sumSq / n)
        // This block counts before the gate check, so a loud block opens the gate immediately.
        if (rms >= quietRms) lastSoundAt = nowMs
        val live = isOpen(nowMs)
        note(rms, live)

        // Updated even while closed, so decay after reopening only covers time since the last
        // block.
        val previousNow = lastMs
        lastMs = nowMs
        if (!live) {
            for (i in 0 until n) out[i] = 0
            return false
        }

        if (previousNow != null) {
            // With the 8000 ms release, the peak falls to about 37% after 8 s.
            smoothedPeak *= exp(-max(0L, nowMs - previousNow).toDouble() / releaseMs)
        }
        // The floor keeps gain at or below maxGain and keeps the division below away from zero.
        smoothedPeak = max(smoothedPeak, max(peak, targetPeak / maxGain))
        // A tracked peak of 0.05 gives gain 10. A peak of 0.5 or above stays at 1.
        gain = min(maxGain, max(1.0, targetPeak / smoothedPeak))
        for (i in 0 until n) {
            val scaled = input[offset + i] * gain * Short.MAX_VALUE
            // Loud samples times gain can exceed full scale; they are clipped rather than wrapped.
            out[i] = scaled.roundToInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
        }
        return true
    }

    /**
     * Closed until some block has reached quietRms. The hold bound is inclusive.
     */
    private fun isOpen(nowMs: Long): Boolean = lastSoundAt?.let { nowMs - it <= holdMs } ?: false

    private fun note(rms: Double, live: Boolean) {
        if (blocks == 0) {
            rawMin = rms
            rawMax = rms
        } else {
            if (rms < rawMin) rawMin = rms
            if (rms > rawMax) rawMax = rms
        }
        blocks += 1
        if (live) openBlocks += 1
    }

    companion object {
        const val DEFAULT_QUIET_RMS = 0.002
    }
}
