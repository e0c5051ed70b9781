package br.com.albeto.projection.cleanlink

/**
 * Decides when the "link pull heartbeat" line is worth printing.
 *
 * It speaks at the start, whenever the video or slowness state changes, and at
 * most once every [everyMs] otherwise.
 *
 * @param everyMs Silence kept between two lines of unchanged state.
 */
class LinkHeartbeatLog(private val everyMs: Long = EVERY_MS) {

    private var loggedAtMs: Long? = null
    private var loggedVideo = false
    private var loggedSlow = false

    /**
     * Whether the line for this turn of the pull loop must be printed.
     *
     * @param video Whether video is flowing; a change is printed even inside the
     * silence window.
     * @param pullsPerSecond Pull rate for this turn.
     * @param nowMs Current time.
     */
    fun due(video: Boolean, pullsPerSecond: Double, nowMs: Long): Boolean {
        val slow = pullsPerSecond < SLOW_PULLS_PER_SECOND
        val last = loggedAtMs
        // Stays quiet only when a line was printed before, neither state changed and less than
        // everyMs has passed. With 30000 ms, a line at 0 silences an unchanged state until 30000.
        if (last != null && video == loggedVideo && slow == loggedSlow && nowMs - last < everyMs) return false
        loggedAtMs = nowMs
        loggedVideo = video
        loggedSlow = slow
        return true
    }

    /**
     * Forgets the last line, so that the next one is printed even when it lands
     * inside the silence window.
     */
    fun reset() {
        // Only the time is cleared and the stored states stay, but a null time alone makes the
        // next call print.
        loggedAtMs = null
    }

    companion object {
        /** Below this pull rate the loop counts as slow. */
        const val SLOW_PULLS_PER_SECOND = 10.0

        /** Thirty seconds between two lines of unchanged state. */
        const val EVERY_MS = 30_000L
    }
}
