package com.albeto.apphost.handlebar

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.AudioPlaybackConfiguration
import android.os.Handler
import com.albeto.apphost.time.Cancellable

/**
 * Production [PlaybackWatchPort]: playback configurations (music playback is `USAGE_MEDIA`).
 * We count our own silent keep-alive loop too; the [CalmRule] ignores configuration changes in the
 * window right after we start it.
 */
class AndroidPlaybackWatch(
    context: Context,
    private val handler: Handler,
) : PlaybackWatchPort {

    private val audio: AudioManager = context.getSystemService(AudioManager::class.java)!!

    override fun watch(onChanged: () -> Unit): Cancellable {
        val callback = object : AudioManager.AudioPlaybackCallback() {
            override fun onPlaybackConfigChanged(configs: MutableList<AudioPlaybackConfiguration>?) {
                // The configs list is ignored; callers re-read the state through
                // activeMediaPlayerCount. This runs on the handler's thread.
                onChanged()
            }
        }
        audio.registerAudioPlaybackCallback(callback, handler)
        return Cancellable { audio.unregisterAudioPlaybackCallback(callback) }
    }

    /**
     * This counts every active media-usage configuration, so our own silent loop counts as one
     * player while it plays.
     */
    override fun activeMediaPlayerCount(): Int =
        audio.activePlaybackConfigurations.count { it.audioAttributes.usage == AudioAttributes.USAGE_MEDIA }
}
