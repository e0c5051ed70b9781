package com.albeto.apphost.handlebar

/**
 * What the capture engine needs to know about the app.
 */
interface HandlebarCaptureHost {

    /** Whether the host's Android Auto session is live. */
    val isAndroidAutoLive: Boolean

    /** Whether BikeLink is actually delivering video (not merely running). */
    val isBikeLinkDeliveringVideo: Boolean

    /** One captured bike-button press, attributed to [timeMs]. */
    fun onCommand(command: HandlebarCommand, timeMs: Long)

    /** The host's followed player, or null when it has none. */
    val followedPlayer: FollowedPlayer?
        get() = null
}
