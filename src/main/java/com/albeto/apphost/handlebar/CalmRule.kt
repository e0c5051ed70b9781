package com.albeto.apphost.handlebar

/**
 * The reply to another player's start: on a media-player-count *increase*, schedule one re-read
 * — at most one pending per window. Observations inside the calm window right after our own
 * audio start are ignored (we caused that presence change ourselves).
 *
 * Pure decision state: feed it observations, it says when (if at all) to act.
 */
class CalmRule(private val timings: CaptureTimings = CaptureTimings()) {

    private var lastOwnStartMs: Long? = null
    private var previousCount: Int? = null
    private var restartPending = false

    /** Record that we just (re)started our silent audio; observations inside the window are ours. */
    fun onOwnAudioStarted(nowMs: Long) {
        lastOwnStartMs = nowMs
        // With no baseline, the first count after the window only sets the baseline and never
        // triggers a re-read.
        previousCount = null
        restartPending = false
    }

    /** Another player-count observation. Returns the delay before the one re-read, or `null` to
     * ignore this observation. */
    fun onSeen(nowMs: Long, mediaPlayers: Int): Long? {
        val own = lastOwnStartMs
        // Ignored observations do not update the baseline.
        if (own != null && nowMs - own < timings.calmIgnoreWindowMs) return null
        val prior = previousCount
        previousCount = mediaPlayers
        // A first observation, an equal count or a lower count only moves the baseline.
        if (prior != null && mediaPlayers > prior) {
            // This stays set until reset or onOwnAudioStarted. Later increases still update the
            // baseline.
            if (restartPending) return null // a re-read is already pending
            restartPending = true
            // Wait out what remains of the minimum gap after our own last start.
            return own?.let { maxOf(0L, it + timings.calmMinRestartGapMs - nowMs) } ?: 0L
        }
        return null
    }

    /** Clear the pending re-read and its baseline so the next real increase re-arms cleanly. */
    fun reset() {
        previousCount = null
        restartPending = false
    }

    /** Delay after a detected increase at which the player count is read again. */
    val reReadDelayMs: Long
        get() = timings.calmIgnoreWindowMs + timings.calmReReadAfterWindowMs
}
