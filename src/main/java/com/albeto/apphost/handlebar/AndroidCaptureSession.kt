/*
 * Owns a MediaSession and its media notification behind CaptureSessionPort. create claims a guard
 * shared by every instance in the process, opens the session with local media attributes, marks it
 * playing and creates the notification channel. release tears all of that down and frees the
 * guard. Between those two calls, the publish, activity and notification methods act on the stored
 * session, and they do nothing when there is none. Media button intents become MediaKeyPress
 * values and session transport callbacks become TransportCommand values, both passed to the
 * constructor's lambdas.
 */
package com.albeto.apphost.handlebar

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.MediaMetadata
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.os.Build
import android.os.Handler
import android.os.SystemClock
import android.view.KeyEvent
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The production [CaptureSessionPort] — the sole place the host owns the MediaSession and its media
 * notification.
 *
 * Only one instance may hold a session at a time. Hardware media buttons surface through
 * [onMediaButton] and transport callbacks through [onTransport]; both are delivered on [handler]'s
 * looper. Metadata only reflects the *followed* player; otherwise neutral titles are published.
 */
class AndroidCaptureSession(
    private val context: Context,
    private val handler: Handler,
    private val config: HandlebarCaptureConfig,
    private val followed: () -> FollowedPlayer?,
    private val onMediaButton: (MediaKeyPress?) -> Boolean,
    private val onTransport: (TransportCommand) -> Unit,
) : CaptureSessionPort {
    /**
     * Null before create and after release; every method that uses it tolerates null.
     */
    private var session: MediaSession? = null
    private val notifications: NotificationManager =
        context.getSystemService(NotificationManager::class.java)!!

    private val callback = object : MediaSession.Callback() {
        // On API 33 and later the typed getParcelableExtra is used, and older releases fall back
        // to the deprecated form.
        override fun onMediaButtonEvent(mediaButtonIntent: Intent): Boolean {
            val keyEvent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                mediaButtonIntent.getParcelableExtra(Intent.EXTRA_KEY_EVENT, KeyEvent::class.java)
            } else {
                @Suppress("DEPRECATION")
                mediaButtonIntent.getParcelableExtra<KeyEvent>(Intent.EXTRA_KEY_EVENT)
            }
            // A missing key event still reaches onMediaButton as null. Key-up and repeat presses
            // arrive with down false or a nonzero repeat count.
            val press = keyEvent?.let {
                MediaKeyPress(it.keyCode, it.action == KeyEvent.ACTION_DOWN, it.repeatCount)
            }
            // The lambda's result is returned to the framework as whether the button was handled.
            // super is never called here.
            return onMediaButton(press)
        }

        // Each transport callback maps to exactly one TransportCommand and reports no result.
        override fun onPlay() = onTransport(TransportCommand.PLAY)

        override fun onPause() = onTransport(TransportCommand.PAUSE)

        override fun onSkipToNext() = onTransport(TransportCommand.SKIP_TO_NEXT)

        override fun onSkipToPrevious() = onTransport(TransportCommand.SKIP_TO_PREVIOUS)

        override fun onFastForward() = onTransport(TransportCommand.FAST_FORWARD)

        override fun onRewind() = onTransport(TransportCommand.REWIND)
    }

    override fun create() {
        // compareAndSet claims the guard atomically. A second create throws before the try block,
        // so it cannot clear the current holder's claim.
        check(EXISTS.compareAndSet(false, true)) { "a handlebar capture session already exists" }
        try {
            session = MediaSession(context, "apphost-handlebar").also { mediaSession ->
                mediaSession.setCallback(callback, handler)
                mediaSession.setPlaybackToLocal(MEDIA_ATTRIBUTES)
            }
            // The session must already be stored here. It starts as playing at position 0 and
            // speed 1, stamped with the current elapsedRealtime.
            publishPlaying(SessionPlayback(0L, 1f, SystemClock.elapsedRealtime()))
            // The channel is created inside create, so it exists before postNotification builds
            // against config.channelId.
            notifications.createNotificationChannel(
                NotificationChannel(
                    config.channelId,
                    config.channelName,
                    NotificationManager.IMPORTANCE_LOW,
                ),
            )
        } catch (thrown: Exception) {
            // MediaSession is lifecycle-owned (NOT Closeable): release the stored session and clear the
            // singleton guard, or a later create() would report a phantom
            // "a handlebar capture session already exists".
            session?.release()
            session = null
            EXISTS.set(false)
            throw thrown
        }
    }

    override fun release() {
        // Clearing the field before teardown leaves no session stored even if a teardown call
        // throws.
        val current = session ?: return
        session = null
        try {
            // Deactivating and detaching the callback before release stops further button and
            // transport events reaching the lambdas.
            current.isActive = false
            current.setCallback(null)
            current.release()
        } finally {
            // Only an actually-held session clears the guard: an idempotent no-op above must not clear
            // another holder's claim.
            EXISTS.set(false)
        }
    }

    override fun setActive(active: Boolean) {
        session?.isActive = active
    }

    override fun publishMetadata(followed: Boolean) {
        // The followed player's metadata is used only when followed is true, a player exists and
        // it returns metadata. In every other case the neutral titles are published.
        val metadata = if (followed) this.followed()?.metadata() else null
        session?.setMetadata(metadata ?: neutralMetadata())
    }

    override fun publishPlaying(playback: SessionPlayback) {
        // The state is always STATE_PLAYING whatever the input. For example SessionPlayback(5000,
        // 1f, t) lets controllers extrapolate the position forward from 5000 ms at time t.
        val state = PlaybackState.Builder()
            .setActions(ACTIONS)
            .setState(PlaybackState.STATE_PLAYING, playback.positionMs, playback.speed, playback.positionTimeMs)
            .build()
        session?.setPlaybackState(state)
    }

    override fun postNotification() {
        // MediaStyle needs the session token, so nothing is posted without a session.
        val mediaSession = session ?: return
        val notification = Notification.Builder(context, config.channelId)
            .setSmallIcon(config.smallIconRes)
            .setContentTitle(config.notificationTitle)
            .setContentText(config.notificationText)
            .setStyle(Notification.MediaStyle().setMediaSession(mediaSession.sessionToken))
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build()
        notifications.notify(config.notificationId, notification)
    }

    override fun cancelNotification() {
        // Cancelling works by id alone, so it needs no session.
        notifications.cancel(config.notificationId)
    }

    /** Neutral metadata published when no followed player supplies its own. */
    private fun neutralMetadata(): MediaMetadata =
        MediaMetadata.Builder()
            .putString(MediaMetadata.METADATA_KEY_TITLE, config.neutralTitle)
            .putString(MediaMetadata.METADATA_KEY_ARTIST, config.neutralLegend)
            .putString(MediaMetadata.METADATA_KEY_ALBUM, config.neutralAlbum)
            .build()

    companion object {
        val MEDIA_ATTRIBUTES: AudioAttributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
            .build()

        /** The transport actions offered on the session. */
        private const val ACTIONS = PlaybackState.ACTION_PLAY or PlaybackState.ACTION_PAUSE or
            // Only these actions are advertised, matching the six transport callbacks plus
            // play-pause.
            PlaybackState.ACTION_PLAY_PAUSE or
            PlaybackState.ACTION_SKIP_TO_NEXT or PlaybackState.ACTION_SKIP_TO_PREVIOUS or
            PlaybackState.ACTION_FAST_FORWARD or PlaybackState.ACTION_REWIND

        // A companion field, so the single-session rule spans all instances in the process.
        private val EXISTS = AtomicBoolean(false)
    }
}
