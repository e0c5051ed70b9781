package br.com.albeto.riding

/**
 * Sustained max lean: the largest lean held on one side of upright for at
 * least [windowMs]. Zero or mixed-sign samples in the window don't count, so
 * transient spikes never raise [left] or [right].
 */
class SustainedMax(private val windowMs: Long = WINDOW_MS) {
    private data class Reading(val tMs: Long, val deg: Int)

    private val window = ArrayDeque<Reading>()
    var left = 0; private set
    var right = 0; private set

    companion object {
        const val WINDOW_MS = 1_000L
        /** Longest gap between readings before the window restarts. */
        const val MAX_GAP_MS = 3_000L
    }

    /** Feed one signed lean sample (positive = right), tagged with its timestamp. */
    fun add(tMs: Long, deg: Int) {
        // Time discontinuity (step back or gap over MAX_GAP_MS) restarts the window.
        val last = window.lastOrNull()
        // Equal timestamps also restart the window.
        if (last != null && (tMs <= last.tMs || tMs - last.tMs > MAX_GAP_MS)) window.clear()
        window.addLast(Reading(tMs, deg))
        // Drop the oldest while the rest still spans windowMs.
        while (window.size > 1 && tMs - window[1].tMs >= windowMs) window.removeFirst()
        // Only a window spanning windowMs counts. Readings at 0, 400, 800 and 1200 ms all stay,
        // giving a 1200 ms span.
        if (tMs - window.first().tMs >= windowMs) {
            val allLeft = window.all { it.deg < 0 }
            val allRight = window.all { it.deg > 0 }
            // The weakest lean in the window is the one held throughout: -20, -35, -30 gives left
            // 20.
            if (allLeft) left = maxOf(left, window.minOf { -it.deg })
            if (allRight) right = maxOf(right, window.minOf { it.deg })
        }
    }

    /** Clears the window so a sustained span can't straddle a gap. */
    fun interrupt() = window.clear()
}
