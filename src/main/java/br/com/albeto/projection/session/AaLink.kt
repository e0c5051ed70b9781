package br.com.albeto.projection.session

import br.com.albeto.aacontrol.MapReturnPolicy
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList

/**
 * State shared across the projection for the Android Auto session: latches, counters, the
 * video host, the live sink family and the listeners that react to session edges.
 */
class AaLink(private val log: (String) -> Unit = {}, navClock: (() -> Long)? = null) {
    /** Navigation guidance state, reset at each session edge. */
    val nav: NavGuidance = navClock?.let { NavGuidance(log, it) } ?: NavGuidance(log)

    /** The video host of the running projection, or null. */
    @Volatile
    var pipeline: VideoHostHandle? = null

    /** App Grid open right now. */
    @Volatile
    var appGridOpen: Boolean = false

    /** Pending navigation-app events; cleared at each session edge. */
    val navAppEvents = ConcurrentLinkedQueue<MapReturnPolicy.NavAppEvent>()

    /** The map may be off screen. */
    @Volatile
    var mapMayBeAway: Boolean = false

    @Volatile
    var decoding: Boolean = false
        private set

    /** The bike link is gone. */
    @Volatile
    var bikeGone: Boolean = false

    /** Time of the newest handlebar button event, in ms. */
    @Volatile
    var lastHandlebarButtonMs: Long = 0

    /** Time of the last phone-control input, in ms. */
    @Volatile
    var lastPhoneControlInputMs: Long = 0

    /** Time phone control was last seen, in ms; 0 = never. */
    @Volatile
    var phoneControlSeenMs: Long = 0

    @Volatile
    var aaServerSilent: Boolean = false

    /** Whether a touch screen has been announced. */
    @Volatile
    var touchAnnounced: Boolean = false

    /** Called with the dash canvas width and height. */
    @Volatile
    var onDashCanvas: ((Int, Int) -> Unit)? = null

    /** Called when Android Auto audio is active. */
    @Volatile
    var onAaAudio: (() -> Unit)? = null

    /** Run at each session start; a failing listener is logged and the others still run. */
    private val sessionStartListeners = CopyOnWriteArrayList<() -> Unit>()

    /** Monotonic per-`AaLink` session counter. */
    @Volatile
    var sessionNumber: Int = 0
        private set

    /** True from the session-started edge to the session end. */
    @Volatile
    var sessionLive: Boolean = false
        private set

    /** The live session's sink family; null until attached and after the session ends. */
    @Volatile
    var sinks: AaSinks? = null
        private set

    /** Phone control was seen within the last 4 s. */
    fun phoneControlOpen(nowMs: Long): Boolean {
        // The volatile is read once so the zero check and the age use the same value.
        val seen = phoneControlSeenMs
        // 0 means never seen, and a seen time later than nowMs gives a negative age, so both count
        // as closed; seen at 10,000 is open at 14,000 and closed at 14,001.
        return seen != 0L && nowMs - seen in 0L..4000L
    }

    // The returned Stoppable removes this listener; the copy-on-write list lets listeners be added
    // or removed while a start edge is iterating them.
    fun addSessionStartListener(listener: () -> Unit): Stoppable {
        sessionStartListeners.add(listener)
        return Stoppable { sessionStartListeners.remove(listener) }
    }

    /** Publish the live session's sink family. */
    fun attachSinks(sinks: AaSinks) {
        // Cleared again by onAapSessionEnded, so a reader sees null between sessions.
        this.sinks = sinks
    }

    // Set here and cleared at both session edges; the setter is private to keep those the only
    // writers.
    fun onDecoding() {
        decoding = true
    }

    // Latches, the nav reset and the counter change before any listener runs, so listeners see the
    // new session's state.
    fun onAapSessionStarted() {
        // Neither latch carries over from the previous session.
        appGridOpen = false
        mapMayBeAway = false
        navAppEvents.clear()
        nav.reset("new Android Auto session")
        sessionNumber++
        sessionLive = true
        // A fresh session has rendered nothing yet.
        decoding = false
        // Only Exception is caught, so one failing listener does not keep the rest from running.
        for (listener in sessionStartListeners) {
            try {
                listener()
            } catch (e: Exception) {
                log("[AA] session start listener failed: ${e.javaClass.simpleName}: ${e.message ?: ""}")
            }
        }
    }

    // appGridOpen and sessionNumber are left as they are; the next start resets the latch and
    // bumps the counter.
    fun onAapSessionEnded() {
        nav.reset("Android Auto session ended")
        mapMayBeAway = false
        navAppEvents.clear()
        sessionLive = false
        decoding = false
        sinks = null // the last session's sinks are gone
    }

    fun noteAaAudioActive() {
        try {
            // A failing audio listener is logged, never thrown back to the audio caller.
            onAaAudio?.invoke()
        } catch (e: Exception) {
            log("[AA] audio listener failed: ${e.javaClass.simpleName}: ${e.message ?: ""}")
        }
    }
}
