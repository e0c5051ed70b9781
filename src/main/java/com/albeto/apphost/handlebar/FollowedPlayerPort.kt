package com.albeto.apphost.handlebar

/** The followed player the core reads and steers. */
interface FollowedPlayerPort {
    /**
     * A null snapshot from FollowedPlayer is passed through unchanged by HostAdapter.
     */
    fun playback(): FollowedPlayback?
    fun send(action: PlayerAction)
}
