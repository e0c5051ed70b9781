package br.com.albeto.media

import kotlin.math.PI
import kotlin.math.sin

/**
 * Deterministic, allocation-free visual for the dash equalizer bars, driven only by the
 * playback state: when playing, it produces a continuous motion from elapsed time.
 */
object EqualizerBars {
    const val BAR_COUNT = 14
    const val FRAME_MS = 90L

    /** Frame key returned while not playing. */
    const val RESTING = Long.MIN_VALUE

    const val PLAYING_FLOOR = 0.14f
    private const val SLOW_PERIOD_MS = 1_700.0
    private const val FAST_PERIOD_MS = 1_050.0
    private const val SLOW_PHASE_STEP = 0.618034
    private const val FAST_PHASE_STEP = 0.2764
    /**
     * 1_700 × 1_050 = 1_785_000, so both sine terms line up again when time wraps.
     */
    private const val WRAP_MS = 1_785_000L // a common multiple of both periods, in milliseconds.

    @JvmStatic
    fun level(barIndex: Int, barCount: Int, timeMs: Long, playing: Boolean): Float {
        if (!playing || barCount <= 0 || barIndex !in 0 until barCount) return 0f
        // Double modulo keeps negative times in [0, WRAP_MS): -1 becomes 1_784_999. Wrapping also
        // keeps the division small for large clocks.
        val wrapped = ((timeMs % WRAP_MS) + WRAP_MS) % WRAP_MS
        val range = 1f - PLAYING_FLOOR
        val sweep =
            0.5 +
                0.28 * sin((wrapped / SLOW_PERIOD_MS + barIndex * SLOW_PHASE_STEP) * PI * 2.0) +
                0.22 * sin((wrapped / FAST_PERIOD_MS + barIndex * FAST_PHASE_STEP + 0.25) * PI * 2.0)
        // Smoothstep eases the edges: 0.25 becomes 0.15625 and 0.5 stays 0.5.
        val shaped = sweep.coerceIn(0.0, 1.0).let { it * it * (3.0 - 2.0 * it) }.toFloat()
        // While playing, the result lies in [0.14, 1], so a bar never fully rests.
        return (PLAYING_FLOOR + range * shaped).coerceIn(0f, 1f)
    }

    /** Coarse frame key: GL can rebuild the vertex list without redrawing identical frames. */
    @JvmStatic
    fun frame(timeMs: Long, playing: Boolean): Long =
        if (playing) Math.floorDiv(timeMs, FRAME_MS) else RESTING
}
