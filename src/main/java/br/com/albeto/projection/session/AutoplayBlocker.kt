/*
 * On each AA session start the blocker asks the guard whether to watch the media state, then polls
 * it every 250 ms through the scheduler until the guard answers PAUSE or DONE. A PAUSE sends a
 * single pause and ends the polling. At most one check is pending at a time, held in `pending`.
 * Every entry point checks the volatile `stopped` flag, so `stop` ends the polling even if a task
 * is already queued.
 */
package br.com.albeto.projection.session

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent

import br.com.albeto.handlebar.AutoplayGuard

// Pauses media that starts playing by itself when the Android Auto session starts. The pause is
// sent through the media-key dispatcher.
//
// The rule lives in `br.com.albeto.handlebar.AutoplayGuard` (pure, testable);
// this wrapper only wires the real media state, the pause, a clock and a scheduler.
class AutoplayBlocker(
    private val log: (String) -> Unit,
    private val mediaPlaying: () -> Boolean,
    private val pauseMedia: () -> Unit,
    private val now: () -> Long,
    private val schedule: (delayMs: Long, task: () -> Unit) -> Stoppable,
    private val registerSessionStart: (() -> Unit) -> Stoppable,
) : Stoppable {
    private val guard = AutoplayGuard()
    private var registration: Stoppable? = null
    private var pending: Stoppable? = null
    @Volatile private var stopped = false

    fun start(sessionAlreadyLive: Boolean) {
        // The listener only posts to the scheduler with no delay, so the session start is handled
        // on the scheduler's thread rather than inside the link's callback; `stopped` is checked
        // again when the posted task runs.
        registration = registerSessionStart { if (!stopped) schedule(0) { onSessionStarted() } }
        // A session that is already live is handled at once, on the caller's thread.
        if (sessionAlreadyLive) onSessionStarted()
    }

    private fun onSessionStarted() {
        if (stopped) return
        // Drops a check left over from an earlier session start, so two polling chains never run
        // together.
        pending?.stop(); pending = null
        if (guard.onSessionStarted(safePlaying(), now())) scheduleCheck()
    }

    private fun scheduleCheck() { pending = schedule(250) { check() } }

    private fun check() {
        // Cleared first because this check has now run; `scheduleCheck` may set a new one.
        pending = null
        if (stopped) return
        when (guard.onCheck(safePlaying(), now())) {
            AutoplayGuard.Decision.WATCH -> scheduleCheck()
            AutoplayGuard.Decision.PAUSE ->
                try {
                    pauseMedia()
                    log("[BTN] music started by itself when Android Auto connected — paused")
                } catch (e: Exception) {
                    log("[BTN] could not pause the music started by Android Auto: $e")
                }
            AutoplayGuard.Decision.DONE -> Unit
        }
    }

    /**
     * A media query that throws counts as not playing, so the polling carries on instead of
     * failing on the scheduler thread.
     */
    private fun safePlaying(): Boolean = try {
        mediaPlaying()
    } catch (_: Exception) {
        false
    }

    override fun stop() {
        // Set before the cancels, so any task that was already queued returns early.
        stopped = true
        registration?.stop(); registration = null
        pending?.stop(); pending = null
        guard.reset()
    }

    companion object {
        // Wires the blocker to the audio manager, a main-thread handler and the AA link.
        fun android(context: Context, log: (String) -> Unit, link: AaLink): AutoplayBlocker {
            val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            val handler = Handler(Looper.getMainLooper())
            return AutoplayBlocker(
                log = log,
                mediaPlaying = { mediaPlaying(audio) },
                pauseMedia = {
                    audio.dispatchMediaKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE))
                    audio.dispatchMediaKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PAUSE))
                },
                now = { SystemClock.elapsedRealtime() },
                schedule = { delayMs, task ->
                    val runnable = Runnable { task() }
                    handler.postDelayed(runnable, delayMs)
                    Stoppable { handler.removeCallbacks(runnable) }
                },
                registerSessionStart = { listener -> link.addSessionStartListener(listener) },
            )
        }

        private fun mediaPlaying(am: AudioManager): Boolean =
            am.isMusicActive && try {
                am.activePlaybackConfigurations.any {
                    val usage = it.audioAttributes.usage
                    usage == AudioAttributes.USAGE_MEDIA || usage == AudioAttributes.USAGE_GAME
                }
            } catch (_: Exception) {
                true // the playback configurations can't be read: assume media is playing
            }
    }
}
