package com.albeto.apphost.handlebar

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.albeto.apphost.time.HandlerScheduler
import com.albeto.apphost.time.Scheduler

/**
 * The handlebar-capture instrument. A thin Android adapter: it builds the real
 * [CapturePlatform] for the pure-JVM [HandlebarCaptureCore], which does all the work, and
 * forwards every call onto the main thread.
 */
internal class HandlebarCapture(
    context: Context,
    private val host: HandlebarCaptureHost,
    config: HandlebarCaptureConfig,
    listener: (CaptureEvent) -> Unit,
) {
    /**
     * The application context is kept because the session, playback watch, focus and Bluetooth
     * helpers are held for the life of this instance.
     */
    private val app: Context = context.applicationContext

    /** Main-looper scheduler; every entry point is marshalled onto it. */
    private val main = HandlerScheduler(Handler(Looper.getMainLooper()))

    /** The pure-JVM capture state machine doing all the work. */
    private val core =
        HandlebarCaptureCore(
            platform =
                CapturePlatform(
                    session = AndroidCaptureSession(
                        app,
                        main.handler,
                        config,
                        { host.followedPlayer },
                        { action ->
                            // The core is only constructed after the session, so presses
                            // arriving before then are reported as handled.
                            capturedCore?.onMediaButton(action) ?: true
                        },
                        { command -> capturedCore?.onTransportCommand(command) },
                    ),
                    audio = AndroidSilentAudio(),
                    playback = AndroidPlaybackWatch(app, main.handler),
                    focus = AndroidFocus(app, main.handler),
                    bluetooth = AndroidBluetooth(app, main.handler),
                ),
            scheduler = main,
            host = HostAdapter(),
            style = config.style,
            timings = config.timings,
            listener = listener,
        )

    /**
     * This is declared after core because initializers run in order, so it stays null while the
     * session is built inside core's initializer. Until then media buttons report handled (true)
     * and transport commands are dropped.
     */
    private var capturedCore: HandlebarCaptureCore? = core

    /**
     * This is read directly rather than marshalled onto main, so a just-posted start or shutdown
     * may not show yet.
     */
    val isCapturing: Boolean
        get() = core.isCapturing

    /** Begin capturing, on the main thread. */
    fun start(captureEnabled: Boolean = true) {
        main.runOrPost { core.start(captureEnabled) }
    }

    fun setCaptureEnabled(enabled: Boolean) {
        main.runOrPost { core.setCaptureEnabled(enabled) }
    }

    /** Stop capturing and release every held resource. */
    fun shutdown() {
        main.runOrPost { core.shutdown() }
    }

    /** Host signal: Android Auto audio just started. */
    fun onAndroidAutoAudioStarted() {
        main.runOrPost { core.onAndroidAutoAudioStarted() }
    }

    /** Host signal: the followed player or its metadata changed. */
    fun onFollowedPlayerChanged() {
        main.runOrPost { core.onFollowedPlayerChanged() }
    }

    /** Adapts [HandlebarCaptureHost] to the core's [CaptureHost], wrapping the followed player
     *  as a [FollowedPlayerPort]; null when there is no followed player. */
    private inner class HostAdapter : CaptureHost {
        /**
         * Read from the host each time the core asks, with no caching.
         */
        override val isBikeLinkDeliveringVideo: Boolean get() = host.isBikeLinkDeliveringVideo

        /**
         * This is re-evaluated on every access, so a followed player swapped on the host is picked
         * up.
         */
        override val followedPlayer: FollowedPlayerPort?
            get() = host.followedPlayer?.let { player ->
                object : FollowedPlayerPort {
                    override fun playback(): FollowedPlayback? = player.playback()
                    override fun send(action: PlayerAction) {
                        // Exhaustive over PlayerAction; each action maps to exactly one player
                        // call.
                        when (action) {
                            PlayerAction.PLAY -> player.play()
                            PlayerAction.PAUSE -> player.pause()
                            PlayerAction.NEXT -> player.skipToNext()
                            PlayerAction.PREVIOUS -> player.skipToPrevious()
                        }
                    }
                }
            }

        override val isAndroidAutoLive: Boolean get() = host.isAndroidAutoLive

        override fun onCommand(command: HandlebarCommand, timeMs: Long) = host.onCommand(command, timeMs)
    }
}
