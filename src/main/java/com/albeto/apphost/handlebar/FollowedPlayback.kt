package com.albeto.apphost.handlebar

/**
 * The followed real player's playback state, sampled as an immutable snapshot.
 *
 * [positionTimeMs] is the time the position was taken at; 0 means "unknown, use now".
 */
data class FollowedPlayback(val playing: Boolean, val positionMs: Long, val speed: Float, val positionTimeMs: Long)
