package br.com.albeto.accessory.music

import kotlin.math.log10
import kotlin.math.roundToInt

/**
 * Rolling min/avg/max of the pushed ribbon level, reported as a single line
 * once every [intervalMs], so a session leaves evidence without per-frame spam.
 *
 * Tick counts are passed as the pipeline's cumulative totals and the report
 * shows deltas since the window started. A regression (a cumulative count
 * dropped) re-bases at the current totals, so deltas reset to 0 and
 * accumulate fresh instead of going negative.
 */
class MusicLevelStats(private val intervalMs: Long = 10_000) {
    /**
     * Start at the opposite extremes so the first clamped level replaces both.
     */
    private var min = 100
    private var max = 0
    private var sum = 0L
    private var count = 0
    private var inMin = 0.0
    private var inMax = 0.0
    private var windowStart: Long? = null
    private var baseBeats = 0
    private var baseFrames = 0
    private var beats = 0
    private var frames = 0

    fun add(level: Int, inputRms: Double, beatsTotal: Int, framesTotal: Int, nowMs: Long) {
        // A first add opens a window. A drop in either total only re-bases the counts and keeps
        // the window and its min/max.
        if (windowStart == null || beatsTotal < baseBeats || framesTotal < baseFrames) {
            if (windowStart == null) {
                windowStart = nowMs
                inMin = inputRms
                inMax = inputRms
            }
            baseBeats = beatsTotal
            baseFrames = framesTotal
        }
        beats = beatsTotal - baseBeats
        frames = framesTotal - baseFrames
        if (inputRms < inMin) inMin = inputRms
        if (inputRms > inMax) inMax = inputRms
        val clamped = level.coerceIn(0, 100)
        count++
        sum += clamped
        if (clamped < min) min = clamped
        if (clamped > max) max = clamped
    }

    /** The line to log when a window has elapsed, or null to keep waiting. */
    fun report(nowMs: Long, source: String, delayMs: Int): String? {
        // Null until an add opens a window, so count is at least 1 below.
        val start = windowStart ?: return null
        if (nowMs - start < intervalMs) return null
        // Windows whose peak input stayed below SILENT_RMS report nothing.
        val line = if (inMax < SILENT_RMS) null
        else "level min/avg/max in ${intervalMs / 1000} s: $min/" +
            "${(sum.toDouble() / count).roundToInt()}/$max, beats $beats, " +
            "frames $frames, input ${db(inMin)}..${db(inMax)} dBFS, " +
            "source $source, delay $delayMs ms"
        // Clearing windowStart makes the next add re-base the totals and restart inMin/inMax.
        windowStart = null
        count = 0
        sum = 0
        min = 100
        max = 0
        return line
    }

    /**
     * Example: rms 0.1 gives -20. Values at or below 1e-6 report -120 instead of taking log10 of
     * zero.
     */
    private fun db(rms: Double): Int =
        if (rms <= 1e-6) -120 else (20 * log10(rms)).roundToInt()

    private companion object {
        // Input RMS below which a window counts as silent.
        const val SILENT_RMS = 0.0001
    }
}
