package com.albeto.apphost.handlebar

import com.albeto.apphost.time.Cancellable

/**
 * Hooks for watching the app's media playback.
 */
interface PlaybackWatchPort {

    /** Count of currently-active app media players. */
    fun activeMediaPlayerCount(): Int

    /** Register [onChanged] for media-player transitions; cancel it to stop watching. */
    fun watch(onChanged: () -> Unit): Cancellable
}
