package br.com.albeto.mirror

/**
 * Decides whether another encoded frame may reach the transport yet, or whether the previous one is
 * still draining the link.
 *
 * A frame-in-flight limit, byte watermarks on the transport backlog, a frame-rate throttle, and a
 * keepalive that reports when the last frame should be pushed again on a static screen.
 */
class MirrorFrameGate(
    private val maxInFlight: Int = MAX_IN_FLIGHT,
    private val chokeBytes: Int = CHOKE_BYTES,
    private val resumeBytes: Int = RESUME_BYTES,
    private val keepAliveMs: Long = KEEP_ALIVE_MS,
) {
    private var lastEncodedMs = NEVER
    private var choked = false
    /**
     * Starts true so the first encoded frame is a sync frame.
     */
    private var keyFrameWanted = true
    var dropped = 0L
        private set

    /** Demand a sync frame for the next encode. Idempotent. */
    fun requestKeyFrame() {
        keyFrameWanted = true
    }

    /**
     * Called when a frame is captured. ENCODE here means render it; drop the buffer otherwise.
     *
     * @param inFlight frames encoded and not yet reported sent.
     * @param backlogBytes what the transport has buffered and not confirmed sent.
     */
    fun offer(nowMs: Long, maxFps: Int, inFlight: Int, backlogBytes: Int): FrameDecision {
        if (choked) {
            // Hysteresis: between RESUME_BYTES and CHOKE_BYTES a choked gate stays choked and an
            // open one stays open.
            if (backlogBytes > resumeBytes) return drop()
            // The backlog has drained: resume with a key frame, since the frames before this one
            // were dropped.
            choked = false
            keyFrameWanted = true
        } else if (backlogBytes > chokeBytes) {
            choked = true
            return drop()
        }
        // With the default of 1, each frame must be reported sent before the next is rendered.
        if (inFlight >= maxInFlight) return drop()

        // Throttle to maxFps, allowing an eighth of a period of slack.
        val minInterval = 1000L / maxFps.coerceAtLeast(1)
        // The NEVER check lets the first frame through and keeps the subtraction from overflowing.
        if (lastEncodedMs != NEVER && nowMs - lastEncodedMs < minInterval - minInterval / 8) return drop()

        return if (keyFrameWanted) FrameDecision.ENCODE_KEY else FrameDecision.ENCODE
    }

    /** Called when a frame has been encoded at `nowMs`; a key frame satisfies a pending request. */
    fun encoded(nowMs: Long, keyFrame: Boolean) {
        // This also restarts the keepalive clock.
        lastEncodedMs = nowMs
        // A plain frame leaves a pending key-frame request in place.
        if (keyFrame) keyFrameWanted = false
    }

    /**
     * True when nothing has been encoded for [keepAliveMs] and the transport is idle, so the last
     * frame should be pushed again. Held off while choked, with frames in flight, or with a backlog
     * above the resume mark.
     */
    fun keepAliveDue(nowMs: Long, inFlight: Int, backlogBytes: Int): Boolean =
        lastEncodedMs != NEVER && !choked
            && inFlight == 0 && backlogBytes <= resumeBytes
            && nowMs - lastEncodedMs >= keepAliveMs

    val wantsKeyFrame: Boolean get() = keyFrameWanted

    private fun drop(): FrameDecision {
        dropped++
        return FrameDecision.DROP
    }

    companion object {
        /** Frames that may be encoded and unsent at once. */
        const val MAX_IN_FLIGHT = 1

        /** Past this much unsent data the gate chokes and drops frames until the backlog drains. */
        const val CHOKE_BYTES = 256 * 1024

        /** Well under [CHOKE_BYTES]: a choked gate resumes only once the backlog is down to this. */
        const val RESUME_BYTES = 16 * 1024

        /** How long the transport may stay without a frame before the last one is pushed again. */
        const val KEEP_ALIVE_MS = 1000L

        private const val NEVER = Long.MIN_VALUE
    }
}
