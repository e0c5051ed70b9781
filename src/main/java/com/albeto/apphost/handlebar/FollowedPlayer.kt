package com.albeto.apphost.handlebar

import android.media.MediaMetadata

/** Talk to the followed real player. */
interface FollowedPlayer {
    /**
     * HostAdapter wraps this as FollowedPlayerPort, turning each PlayerAction into one of these
     * calls.
     */
    fun metadata(): MediaMetadata?
    fun playback(): FollowedPlayback?
    fun play()
    fun pause()
    fun skipToNext()
    fun skipToPrevious()
}
