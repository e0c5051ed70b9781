/*
 * Runs one phone-to-dash mirroring session as a state machine, fed by dash callbacks, capture
 * messages and a periodic tick, with every side effect going through MirrorActions. A dash must be
 * known (format set) before a capture is accepted. A capture must send a matching Hello before its
 * Source and Video messages are acted on. Source changes produce a Plan for the capture, and video
 * is forwarded only from the first keyframe after the dash is present. Every ending goes through
 * end(), which clears the per-connection fields and falls back to READY while a dash remains, or
 * OFF when none does.
 */
package br.com.albeto.mirror

import java.io.IOException

class MirrorSession(
    private val actions: MirrorActions,
    private val stallMs: Long = STALL_MS,
    private val firstPictureMs: Long = FIRST_PICTURE_MS,
) {
    /**
     * Changed only through set(), which reports each change through actions.changed.
     */
    var state = MirrorState.OFF
        private set
    /**
     * Reason the last delivery ended; NONE while one is starting or running.
     */
    var lastEnd = MirrorEnd.NONE
        private set
    var portrait = false
        private set

    /**
     * Non-null while a dash is known; dashPaused keeps it and dashGone clears it, and OFF versus
     * READY in end() depends on it.
     */
    private var format: MirrorFormat? = null
    private var dashPresent = false
    private var connected = false
    /**
     * True once a Hello with the expected version arrived; until then no Config, Rate, Plan or
     * KeyFrame is sent.
     */
    private var greeted = false
    private var source: MirrorSource? = null
    /**
     * With keepLandscape, a changed source waits here until ORIENTATION_DEBOUNCE_MS has passed
     * since pendingSinceMs.
     */
    private var pendingSource: MirrorSource? = null
    private var pendingSinceMs = 0L
    private var connectedAtMs = 0L
    private var lastUnitMs = 0L
    private var unitsDelivered = 0L
    private var mode = MirrorFitMode.DEFAULT
    private var keepLandscape = false
    /**
     * Zero means no Rate is sent on greeting.
     */
    private var maxFps = 0
    private var bitrateBps = 0

    // The dash said it can show pictures. A held format survives it stopping.
    fun dashReady(nowMs: Long, format: MirrorFormat) {
        // Computed before the fields are overwritten below.
        val firstDash = this.format == null
        val sameFormat = this.format == format
        val dashWasGone = !dashPresent
        this.format = format
        dashPresent = true
        // First dash: open for captures and go READY, keeping the previous lastEnd.
        if (firstDash) {
            actions.listen(true)
            set(MirrorState.READY, lastEnd)
            return
        }
        if (!connected) return
        if (!sameFormat && greeted) {
            actions.send(MirrorMessage.Config(format))
            replan()
        }
        // Restarting connectedAtMs gives the first-picture timeout in tick a fresh window, since
        // the dash only shows pictures again from a keyframe.
        if (dashWasGone || !sameFormat) {
            // the dash can start decoding again or restart on a new format;
            // both join at the next keyframe
            connectedAtMs = nowMs
            if (greeted) actions.send(MirrorMessage.KeyFrame)
        }
    }

    // The dash stopped taking pictures. The format and the capture
    // survive; only the receiving side stops.
    fun dashPaused() {
        if (format == null || !dashPresent) return
        dashPresent = false
        // Dropping back to STARTING makes video() hold units until the dash returns and a keyframe
        // arrives.
        if (state == MirrorState.ON) {
            actions.show(false)
            actions.log("$TAG the dash stopped taking pictures: capture kept, waiting for it")
            set(MirrorState.STARTING, MirrorEnd.NONE)
        }
    }

    // The dash has gone away.
    fun dashGone() {
        if (format == null) return
        val wasActive = state == MirrorState.ON || state == MirrorState.STARTING
        if (connected) {
            actions.send(MirrorMessage.Stop(MirrorStopReason.DASH_GONE))
            actions.hangUp()
        }
        if (state == MirrorState.ON) actions.show(false)
        if (wasActive) actions.log("$TAG ended: the dash is gone")
        // Clears the connection while format is still set; format is then dropped so state becomes
        // OFF.
        clearConnection()
        this.format = null
        dashPresent = false
        actions.listen(false)
        set(MirrorState.OFF, if (wasActive) MirrorEnd.DASH_GONE else MirrorEnd.NONE)
    }

    fun settings(mode: MirrorFitMode, keepLandscape: Boolean) {
        if (this.mode == mode && this.keepLandscape == keepLandscape) return
        this.mode = mode
        this.keepLandscape = keepLandscape
        // Without keepLandscape, sources apply at once, so a waiting one is dropped.
        if (!keepLandscape) pendingSource = null
        if (greeted) replan()
    }

    fun rate(maxFps: Int, bitrateBps: Int) {
        if (this.maxFps == maxFps && this.bitrateBps == bitrateBps) return
        this.maxFps = maxFps
        this.bitrateBps = bitrateBps
        if (greeted) actions.send(MirrorMessage.Rate(maxFps, bitrateBps))
    }

    fun keyFrameRequested() {
        if (greeted) actions.send(MirrorMessage.KeyFrame)
    }

    fun captureConnected(nowMs: Long) {
        // No dash: the capture is refused at once.
        if (format == null) {
            actions.hangUp()
            return
        }
        if (connected) {
            // a new capture takes the place of the one already connected
            if (state == MirrorState.ON) actions.show(false)
            clearConnection()
        }
        connected = true
        connectedAtMs = nowMs
        // Both timers start from the connect time, so a silent capture ends by tick after
        // firstPictureMs.
        lastUnitMs = nowMs
        actions.log("$TAG capture connected")
        set(MirrorState.STARTING, MirrorEnd.NONE)
    }

    @Throws(IOException::class)
    fun received(nowMs: Long, message: MirrorMessage) {
        if (!connected) return
        // End maps ENCODER to ENCODER and any other reason to SYSTEM, sending no Stop because the
        // capture is ending itself.
        when (message) {
            is MirrorMessage.Hello -> hello(message.version)
            is MirrorMessage.Source ->
                if (greeted) sourceChanged(nowMs, message.source)
            is MirrorMessage.Video ->
                if (greeted) video(nowMs, message)
            is MirrorMessage.Log ->
                actions.log("$TAG capture: ${printable(message.text)}")
            is MirrorMessage.End -> end(
                if (message.reason == MirrorEndReason.ENCODER) MirrorEnd.ENCODER
                else MirrorEnd.SYSTEM,
                null,
            )
            // capture-bound messages have no business arriving here
            is MirrorMessage.Config,
            is MirrorMessage.Plan,
            MirrorMessage.KeyFrame,
            is MirrorMessage.Rate,
            is MirrorMessage.Stop,
            MirrorMessage.Malformed -> end(MirrorEnd.PROTOCOL, MirrorStopReason.PROTOCOL)
        }
    }

    fun captureClosed() {
        if (!connected) return
        end(MirrorEnd.LOST, null)
    }

    fun riderStop() {
        if (!connected) return
        end(MirrorEnd.RIDER, MirrorStopReason.RIDER)
    }

    // The dash gave our pictures up for another source; only this delivery
    // ends and the session stays ready.
    fun yieldDash() {
        if (!connected) return
        // Ends as REPLACED but sends the rider stop reason; since format stays set, the state
        // returns to READY.
        end(MirrorEnd.REPLACED, MirrorStopReason.RIDER)
    }

    fun tick(nowMs: Long) {
        if (!connected) return
        // A debounced source is applied before the timers are checked.
        applyPendingSource(nowMs)
        val sinceUnit = nowMs - lastUnitMs
        // In STARTING, a paused dash makes only the gap since the last unit count, because held
        // units still reset lastUnitMs.
        val sinceConnected = nowMs - connectedAtMs
        // With stallMs 4000 and the last unit at 10000, a tick at 14000 keeps going, while a tick
        // at 14001 ends as STALLED.
        if (state == MirrorState.ON && sinceUnit > stallMs) {
            end(MirrorEnd.STALLED, MirrorStopReason.STALLED)
        } else if (state == MirrorState.STARTING &&
            (sinceUnit > firstPictureMs ||
                (dashPresent && sinceConnected > firstPictureMs))
        ) {
            // no first picture reached the dash that exists
            end(MirrorEnd.STALLED, MirrorStopReason.STALLED)
        }
    }

    private fun hello(version: Int) {
        val format = format ?: return
        // A repeated Hello is ignored.
        if (greeted) return
        if (version != PROTOCOL_VERSION) {
            actions.log("$TAG capture speaks version $version, this app $PROTOCOL_VERSION")
            end(MirrorEnd.PROTOCOL, MirrorStopReason.PROTOCOL)
            return
        }
        greeted = true
        actions.send(MirrorMessage.Config(format))
        if (maxFps > 0) actions.send(MirrorMessage.Rate(maxFps, bitrateBps))
    }

    private fun video(nowMs: Long, message: MirrorMessage.Video) {
        // Every unit resets the stall timer, even one held back in STARTING.
        lastUnitMs = nowMs
        if (state == MirrorState.STARTING) {
            // hold until the dash that exists right now starts the session;
            // a stream before it would be discarded by the open itself
            if (!dashPresent || !message.keyFrame) return
            actions.show(true)
            actions.log("$TAG the dash shows the phone screen")
            set(MirrorState.ON, MirrorEnd.NONE)
        }
        if (state != MirrorState.ON) return
        unitsDelivered++
        actions.deliver(message.accessUnit, message.keyFrame)
    }

    private fun sourceChanged(nowMs: Long, next: MirrorSource) {
        val current = source
        // Example: source A with B arriving at 1000 sets B pending; B again at 1500 changes
        // nothing; A at 1800 clears it and replans; a tick at 3000 applies B because 3000-1000 is
        // not under 2000.
        if (keepLandscape && current != null) {
            if (next == current) {
                pendingSource = null
            } else if (next != pendingSource) {
                // a change: wait out the debounce before taking it
                pendingSource = next
                pendingSinceMs = nowMs
                return
            } else {
                return
            }
        } else {
            // The first source, or any source without keepLandscape, takes effect immediately.
            source = next
            pendingSource = null
        }
        replan()
    }

    private fun applyPendingSource(nowMs: Long) {
        val pending = pendingSource ?: return
        if (nowMs - pendingSinceMs < ORIENTATION_DEBOUNCE_MS) return
        pendingSource = null
        source = pending
        replan()
    }

    private fun replan() {
        val format = format ?: return
        val source = source ?: return
        val plan = MirrorFit.plan(source, format.width, format.height, mode, keepLandscape)
            ?: return // no plan for this picture
        actions.send(MirrorMessage.Plan(source, plan))
        actions.log(
            "$TAG picture ${source.width}x${source.height} orientation ${source.orientation} -> " +
                "${plan.destWidth}x${plan.destHeight} at ${plan.destX},${plan.destY} " +
                "(${plan.mode.key}) turned=${plan.orientation} " +
                "crop=${plan.cropX},${plan.cropY} ${plan.cropWidth}x${plan.cropHeight}",
        )
        // A portrait change is reported even when state and lastEnd stay the same.
        if (plan.portrait != portrait) {
            portrait = plan.portrait
            actions.changed(state, lastEnd, portrait)
        }
    }

    private fun end(reason: MirrorEnd, stop: MirrorStopReason?) {
        // Stop goes out before the hang-up so the capture can receive it.
        if (stop != null) actions.send(MirrorMessage.Stop(stop))
        actions.hangUp()
        if (state == MirrorState.ON) actions.show(false)
        actions.log("$TAG ended: ${reason.code} after $unitsDelivered pictures")
        // Resetting portrait first makes set() report false; the state becomes OFF if no dash
        // remains and READY otherwise.
        clearConnection()
        set(if (format == null) MirrorState.OFF else MirrorState.READY, reason)
    }

    private fun clearConnection() {
        connected = false
        greeted = false
        source = null
        pendingSource = null
        portrait = false
        unitsDelivered = 0
    }

    private fun set(next: MirrorState, end: MirrorEnd) {
        // Repeated identical states are not reported twice.
        if (state == next && lastEnd == end) return
        state = next
        lastEnd = end
        actions.changed(next, end, portrait)
    }

    // Keeps only printable ASCII, at most 160 characters.
    private fun printable(text: String): String =
        text.filter { it.code in 0x20..0x7e }.take(160)

    companion object {
        const val TAG = "[MIRROR]"
        // Longest gap between units allowed while ON.
        const val STALL_MS = 4_000L
        // Longest wait in STARTING for units, or for the first shown picture while a dash is
        // present.
        const val FIRST_PICTURE_MS = 10_000L
        const val ORIENTATION_DEBOUNCE_MS = 2_000L
        private const val PROTOCOL_VERSION = 1

        // Uses the default stall and first-picture timeouts.
        fun create(actions: MirrorActions) = MirrorSession(actions)
    }
}
