package br.com.albeto.projection.cleanaa

/**
 * A decoding-speed line per stretch of video, reported at most once per [quietMs].
 */
class DecodeRate(
    private val windowMs: Long = 2000,
    private val quietMs: Long = 30000,
) {
    private var windowStartMs = -1L
    private var inWindow = 0
    private var lastLineMs = -1L

    /**
     * Count pictures. Returns pictures per second when a window finished — and only
     * if nothing was said for [quietMs] — and nothing otherwise.
     *
     * A gap longer than [STALE_WINDOW_FACTOR] windows is a pause, not a speed:
     * the window starts over instead of reporting a rate.
     */
    fun onPictures(count: Int, nowMs: Long): Int? {
        // The first call, or a gap over 6000 ms with the defaults, starts a new window that holds
        // this call's count.
        if (windowStartMs < 0 || nowMs - windowStartMs > STALE_WINDOW_FACTOR * windowMs) {
            windowStartMs = nowMs
            inWindow = count
            return null
        }
        inWindow += count
        val elapsedMs = nowMs - windowStartMs
        if (elapsedMs < windowMs) return null

        // Rounded, not truncated.
        val rate = ((inWindow * 1000L + elapsedMs / 2) / elapsedMs).toInt()
        // The window restarts even when the rate is held back, so each rate covers only its own
        // window.
        windowStartMs = nowMs
        inWindow = 0
        if (rate <= 0) return null
        // -1 means no line yet, so the first finished window always reports.
        if (lastLineMs >= 0 && nowMs - lastLineMs < quietMs) return null

        lastLineMs = nowMs
        return rate
    }

    fun reset() {
        windowStartMs = -1
        inWindow = 0
        lastLineMs = -1
    }

    private companion object {
        /** Longer than this many windows between two pictures is a pause. */
        const val STALE_WINDOW_FACTOR = 3
    }
}
