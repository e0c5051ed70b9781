package com.albeto.videohost.logic

/**
 * Decides when a codec link (re)attach asks for a fresh key frame.
 *
 * The first request of an attach does not ask; later requests do, but are
 * rate-limited to at most one per [minIntervalMs].
 */
class LinkKeyFrameLimiter(
    private val minIntervalMs: Long = MIN_INTERVAL_MS,
) {
    /** What the caller should do for this link-request event. */
    enum class Decision { ATTACH, REQUEST, SKIP }

    private var attached = false
    private var lastAskedMs: Long? = null

    /** A codec link request at [nowMs] uptime. */
    fun onLinkRequest(nowMs: Long): Decision {
        if (!attached) {
            attached = true
            // Start the clock on attach, but do not ask.
            lastAskedMs = nowMs
            return Decision.ATTACH
        }
        return if (tryAsk(nowMs)) Decision.REQUEST else Decision.SKIP
    }

    /**
     * Whether an internal key-frame request may go out now; it counts against
     * the same rate limit.
     */
    fun allowInternalRequest(nowMs: Long): Boolean = tryAsk(nowMs)

    private fun tryAsk(nowMs: Long): Boolean {
        val last = lastAskedMs
        // With no ask recorded, which is only possible before any attach, an internal request goes
        // through.
        if (last != null && nowMs - last < minIntervalMs) return false
        lastAskedMs = nowMs
        return true
    }

    /** The codec link closed; the next request counts as a new attach. */
    fun onLinkStop() {
        // lastAskedMs is kept, but the next attach overwrites it anyway.
        attached = false
    }

    companion object {
        const val MIN_INTERVAL_MS = 1000L
    }
}
