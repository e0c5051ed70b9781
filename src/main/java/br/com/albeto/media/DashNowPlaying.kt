package br.com.albeto.media

import android.content.Context
import android.media.MediaMetadata
import android.media.session.PlaybackState
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import br.com.albeto.projection.HomeTestFlags

/**
 * Thin shell for the now-playing projection on the dash: owns the running
 * [MediaMirror] lifecycle, republishes the controller's state into the pure
 * [NowPlayingRule] reducer, and exposes the current visible state to the renderer.
 * Also owns the hidden demo flag hook.
 *
 * Mirror lifecycle and publishing run on the main-thread [main] handler. [current] is
 * derived on demand with an injected freshness clock.
 */
object DashNowPlaying {
    /** Name of the demo flag file. */
    const val FLAG_DEMO = "now-playing-demo.flag"

    /**
     * Lazy, so the handler is built on first use rather than when the object loads.
     */
    private val main by lazy { Handler(Looper.getMainLooper()) }

    // Main-thread state.
    private var mirror: MediaMirror? = null
    private var log: ((String) -> Unit)? = null
    private var appContext: Context? = null

    /** Last event-derived now-playing state. */
    @Volatile private var live: NowPlaying? = null

    /** Demo override, highest precedence while set (even over mirrored media). */
    @Volatile private var demo: NowPlaying? = null
    /**
     * Last flag text seen. It only serves to skip repeated reads of the same content.
     */
    private var demoText: String? = null

    /**
     * The one snapshot the renderer reads: the demo override or the live mirrored state —
     * both aged with the same [NowPlayingRule.visibility] rule; null when hidden.
     */
    @JvmStatic
    fun current(nowMs: Long = SystemClock.elapsedRealtime()): NowPlaying? {
        // The demo wins even over live media. Both go through the same visibility rule, so a stale
        // demo hides too.
        val state = demo ?: live
        return if (NowPlayingRule.visibility(state, nowMs) == NowPlayingVisibility.HIDDEN) null else state
    }

    /**
     * Starts the mirror if notification access is granted; if not, logs it and shows
     * nothing. A running mirror is stopped and rebuilt.
     */
    @JvmStatic
    fun start(
        ctx: Context,
        log: (String) -> Unit,
    ) {
        // Taken before posting, so the mirror and the label lookup hold the application context,
        // not the caller's.
        val appCtx = ctx.applicationContext
        main.post {
            stopNow() // re-project: rebuild cleanly (fresh singleton + fresh reducer state)
            this.log = log
            appContext = appCtx
            if (!MediaMirror.isAllowed(appCtx)) {
                log("[MEDIA] notification access missing — no music card on the dash")
                return@post
            }
            val started = MediaMirror(appCtx, log, main, { publish() }, true)
            mirror = started
            started.start()
            // Publishes the state already present at start instead of waiting for the first
            // change.
            publish()
        }
    }

    @JvmStatic
    fun stop() {
        main.post { stopNow() }
    }

    /**
     * Drops only the mirror, the live state and the logger. The demo override and appContext
     * survive a stop.
     */
    private fun stopNow() {
        try {
            mirror?.stop()
        } catch (_: Exception) {
            // Best-effort teardown.
        }
        // Cleared even when stop threw, so a later publish returns early.
        mirror = null
        live = null
        log = null
    }

    /**
     * Republishes the controller into the pure reducer and logs only the changes
     * [NowPlayingRule.logChanged] reports.
     */
    private fun publish() {
        val m = mirror ?: return
        val md = m.metadata()
        val ps = m.playbackState()
        val pkg =
            try {
                m.controller()?.packageName
            } catch (_: Exception) {
                null
            }
        // Falls back to the display title when there is no title. The artist falls back to album
        // artist, then display subtitle.
        val title = md?.getString(MediaMetadata.METADATA_KEY_TITLE) ?: md?.getString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE)
        val artist =
            md?.getString(MediaMetadata.METADATA_KEY_ARTIST)
                ?: md?.getString(MediaMetadata.METADATA_KEY_ALBUM_ARTIST)
                ?: md?.getString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE)
        val playing = ps?.state == PlaybackState.STATE_PLAYING
        val previous = live
        val next =
            if (pkg == null) {
                null
            } else {
                NowPlayingRule.next(previous, title, artist, playing, appLabel(pkg), SystemClock.elapsedRealtime())
            }
        live = next
        // Logs only reported changes, so repeated callbacks for the same track stay quiet. Nothing
        // is logged after a stop cleared the logger.
        if (NowPlayingRule.logChanged(previous, next)) log?.invoke(NowPlayingRule.logLine(next))
    }

    /** The package's human app name; the package name is the fallback. */
    private fun appLabel(pkg: String): String =
        try {
            val pm = appContext?.packageManager
            pm?.getApplicationLabel(pm.getApplicationInfo(pkg, 0))?.toString() ?: pkg
        } catch (_: Exception) {
            pkg
        }

    /**
     * Hidden demo hook. A missing flag clears the override; any other content turns the
     * demo ON (content-derived fixture when valid, a built-in fixture otherwise) and is
     * rendered exactly like real mirrored media. Every change is logged.
     */
    @JvmStatic
    fun checkDemoFlag(
        flags: HomeTestFlags,
        log: (String) -> Unit,
    ) {
        val text = flags.text(FLAG_DEMO)
        // Unchanged text, including a flag that is still missing, is a no-op, so this can be
        // polled without relogging.
        if (text == demoText) return
        demoText = text
        // The fixture is stamped when the flag changes, so it ages under the visibility rule from
        // that moment.
        val nowMs = SystemClock.elapsedRealtime()
        demo =
            if (text == null) {
                null
            } else {
                NowPlayingRule.parseDemo(text, nowMs) ?: NowPlaying("M\u00fasica de teste", "SK Rider", true, "Demo", nowMs)
            }
        val state = demo
        val stateText = if (state == null) "off" else "ON (${if (state.playing) "playing" else "paused"})"
        log("[MEDIA] now-playing demo $stateText")
    }

    /** True while the demo projection is overriding the real mirrored state. */
    @JvmStatic
    val demoOn: Boolean
        get() = demo != null
}
