package br.com.albeto.projection.aacontrol

import android.view.KeyEvent

import br.com.albeto.aacontrol.MapReturnPolicy
import br.com.albeto.aacontrol.PhoneControlKey
import br.com.albeto.aacontrol.PhoneControlRefusal
import br.com.albeto.aacontrol.PhoneControlRules
import br.com.albeto.aacontrol.PhoneTouchMap
import br.com.albeto.handlebar.HandlebarAction
import br.com.albeto.navigation.MotionLatch
import br.com.albeto.projection.session.AaLink
import br.com.albeto.projection.video.CanvasCapture

import kotlin.math.abs

/**
 * Remote control of the AA projection from the phone: keys, touches and
 * canvas captures. A thin shell over [PhoneControlRules]: it keeps the last
 * capture's dimensions, tracks the finger for touch events, and delegates
 * every decision. Every call takes this instance's monitor.
 */
class PhoneControl(
    private val link: () -> AaLink?,
    private val log: (String) -> Unit,
    private val nowMs: () -> Long,
    private val speedKmh: () -> Float,
) {

    /**
     * sessionReady requires a live session with sinks. It is not enough that a link exists.
     */
    class Status(
        val projecting: Boolean,
        val sessionReady: Boolean,
        val touch: Boolean,
        val moving: Boolean,
    )

    // State guarded by this instance's monitor.
    private val motion = MotionLatch(3000L)
    /**
     * Size of the last returned capture; touches map onto this canvas.
     */
    private var canvasW = 0
    private var canvasH = 0
    /**
     * Long.MIN_VALUE means no capture yet; key() then sees the view as infinitely old.
     */
    private var lastPictureMs = Long.MIN_VALUE
    private var fingerDown: PhoneTouchMap.CanvasPoint? = null
    private var fingerAt: PhoneTouchMap.CanvasPoint? = null
    private var dragged = false

    /** Plugin status, read live. */
    @Synchronized
    fun status(): Status {
        val l = link()
        return Status(
            projecting = l != null,
            sessionReady = l != null && l.sessionLive && l.sinks != null,
            touch = l != null && l.touchAnnounced,
            moving = moving(),
        )
    }

    /**
     * Requests one capture of the projection canvas; the capture or an error
     * code is handed to [cb].
     */
    fun picture(cb: (CanvasCapture?, String?) -> Unit) {
        val l = link()
        val pipeline = l?.pipeline
        // Decide under the monitor, but request the capture outside it.
        val refusal: String?
        synchronized(this) {
            refusal = when {
                moving() -> PhoneControlRefusal.MOVING.code
                l == null || pipeline == null -> PhoneControlRefusal.NO_SESSION.code
                else -> null
            }
        }
        // The null tests make l and pipeline non-null below; a null refusal already implies both.
        if (refusal != null || l == null || pipeline == null) {
            cb(null, refusal)
            return
        }
        val now = nowMs()
        // Logs only when the open window had lapsed or was closed, not on every capture.
        if (!l.phoneControlOpen(now)) log("$TAG phone control opened")
        l.phoneControlSeenMs = now
        // Runs without the monitor; the callback takes it only to store the size, then calls cb
        // outside it.
        pipeline.requestCanvasCapture { capture ->
            if (capture == null) {
                cb(null, NO_PICTURE)
            } else {
                synchronized(this@PhoneControl) {
                    canvasW = capture.w
                    canvasH = capture.h
                    // Age of the last frame that came back; key() checks it.
                    lastPictureMs = nowMs()
                }
                cb(capture, null)
            }
        }
    }

    /** Closes phone control and releases any finger still down. */
    @Synchronized
    fun close() {
        val l = link() ?: return
        // phoneControlSeenMs of 0 means closed, so a repeat close() logs nothing.
        if (l.phoneControlSeenMs != 0L) log("$TAG phone control closed")
        l.phoneControlSeenMs = 0L
        releaseFinger(l)
    }

    @Synchronized
    fun key(key: PhoneControlKey): PhoneControlRefusal? {
        val l = link()
        val sinks = l?.sinks
        val now = nowMs()
        // Age of the view the rider is acting on. Example: capture at 10_000, now 12_500 gives
        // 2500 ms.
        val msSincePicture = if (lastPictureMs == Long.MIN_VALUE) Long.MAX_VALUE else now - lastPictureMs
        val refusal = PhoneControlRules.keyRefusal(
            key, moving(), l != null && l.sessionLive && sinks != null, l != null && l.touchAnnounced, msSincePicture
        )
        // The rules may pass while the link or sinks are absent; that case is reported as
        // NO_SESSION.
        if (refusal != null || l == null || sinks == null) return refusal ?: PhoneControlRefusal.NO_SESSION
        when (key.action) {
            HandlebarAction.KNOB_FORWARD -> sinks.scroll(1)
            HandlebarAction.KNOB_BACK -> sinks.scroll(-1)
            HandlebarAction.SELECT -> sinks.key(KeyEvent.KEYCODE_DPAD_CENTER)
            HandlebarAction.BACK -> sinks.key(KeyEvent.KEYCODE_BACK)
            HandlebarAction.MAP -> sinks.key(MapReturnPolicy.MAP_KEY)
            HandlebarAction.DPAD_UP -> sinks.key(KeyEvent.KEYCODE_DPAD_UP)
            HandlebarAction.DPAD_DOWN -> sinks.key(KeyEvent.KEYCODE_DPAD_DOWN)
            HandlebarAction.DPAD_LEFT -> sinks.key(KeyEvent.KEYCODE_DPAD_LEFT)
            HandlebarAction.DPAD_RIGHT -> sinks.key(KeyEvent.KEYCODE_DPAD_RIGHT)
            else -> return PhoneControlRefusal.NO_SESSION
        }
        // Counts as rider input: holds back return-to-the-map like any other.
        l.lastPhoneControlInputMs = now
        log("$TAG phone control: ${key.id}")
        return null
    }

    @Synchronized
    fun touch(action: Int, u: Double, v: Double): PhoneControlRefusal? {
        val l = link()
        val sinks = l?.sinks
        val refusal =
            PhoneControlRules.touchRefusal(
                moving(),
                l != null && l.sessionLive && sinks != null,
                l != null && l.touchAnnounced
            )
        if (refusal != null || l == null || sinks == null) {
            // A gesture already in flight is closed when input is refused.
            if (l != null) releaseFinger(l)
            return refusal ?: PhoneControlRefusal.NO_SESSION
        }
        // Null when the point is off the canvas or outside the area the projection maps into.
        val mapped = PhoneTouchMap.toCanvas(u, v, canvasW, canvasH)?.takeIf {
            // Both validity tests: canvas bounds and the source area the
            // projection maps itself into.
            l.pipeline?.mapBikeTouchToSource(it.x, it.y) != null
        }
        when (action) {
            ACTION_DOWN -> {
                // A DOWN outside is refused with OUTSIDE and sends nothing.
                val point = mapped ?: return PhoneControlRefusal.OUTSIDE
                // An orphaned earlier finger (lost UP) must not stay down.
                releaseFinger(l)
                fingerDown = point
                fingerAt = point
                dragged = false
                sinks.touch(ACTION_DOWN, FINGER, point.x, point.y)
            }
            ACTION_MOVE -> {
                // A MOVE with no finger down is ignored.
                val down = fingerDown ?: return null
                // A point outside the canvas is dropped; UP falls back to the
                // last point still on it.
                val point = mapped ?: return null
                // Example: down at (100,100), move to (113,100) is 13 px, more than 12, so it
                // becomes a drag. The flag stays set until the next DOWN.
                if (abs(point.x - down.x) > DRAG_PX ||
                    abs(point.y - down.y) > DRAG_PX
                ) dragged = true
                fingerAt = point
                sinks.touch(ACTION_MOVE, FINGER, point.x, point.y)
            }
            ACTION_UP -> {
                // Only a contact we actually hold is lifted.
                if (fingerDown == null) return null
                val point = mapped ?: fingerAt ?: return null
                sinks.touch(ACTION_UP, FINGER, point.x, point.y)
                fingerDown = null
                fingerAt = null
                // Rider input like any other: holds back return-to-the-map.
                l.lastPhoneControlInputMs = nowMs()
                log("$TAG phone control: ${if (dragged) "drag" else "tap"}")
            }
            else -> return null
        }
        return null
    }

    /**
     * Sends UP at the last known point only when a finger is down; the finger state is cleared
     * either way.
     */
    private fun releaseFinger(l: AaLink) {
        val at = fingerAt
        if (fingerDown != null && at != null) {
            l.sinks?.touch?.invoke(ACTION_UP, FINGER, at.x, at.y)
        }
        fingerDown = null
        fingerAt = null
    }

    /**
     * Updates the latch on each call. Every caller holds the monitor here.
     */
    private fun moving(): Boolean = motion.update(speedKmh(), nowMs())

    companion object {
        /** Error code when the capture returned no frame. */
        const val NO_PICTURE = "no_picture"

        const val TAG = "[AA]"

        // Same values as MotionEvent.ACTION_*.
        const val ACTION_DOWN = 0
        const val ACTION_UP = 1
        const val ACTION_MOVE = 2

        // A single pointer id: at most one finger is tracked at a time.
        private const val FINGER = 0

        // Movement beyond this many canvas pixels turns a tap into a drag.
        private const val DRAG_PX = 12
    }
}
