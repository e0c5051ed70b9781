package com.albeto.apphost.handlebar

/**
 * Playback of a media session projected into plain values: where it is, how
 * fast, and when that position was last true.
 */
data class SessionPlayback(
    /** Reported playback position. */
    val positionMs: Long,
    /** Reported playback speed. */
    val speed: Float,
    /** Time at which [positionMs] was read. */
    val positionTimeMs: Long,
)
