package com.albeto.apphost.handlebar

/**
 * The host state the orchestrator reads: whether Android Auto is live, whether bike video is
 * delivered, and the followed player.
 */
interface CaptureHost {
    val followedPlayer: FollowedPlayerPort?
    /**
     * This is read-only here; the orchestrator cannot change it.
     */
    val isAndroidAutoLive: Boolean

    /** Whether a live bike video is delivered. */
    val isBikeLinkDeliveringVideo: Boolean

    /** A handlebar command received at [timeMs]. */
    fun onCommand(command: HandlebarCommand, timeMs: Long)
}
