package br.com.albeto.ownscreen

import kotlin.ranges.coerceAtLeast

/**
 * Frame cadence: when to send a key frame, a changed picture, or a
 * keep-alive repeat of the last one.
 */
class FrameCadence(
    private val keepAliveMs: Long = KEEP_ALIVE_MS,
    private val keyFrameEveryMs: Long = 0L,
    private val minKeyFrameGapMs: Long = MIN_KEY_FRAME_GAP_MS,
) {
    /**
     * Starts true, so the first next() call asks for a key frame.
     */
    private var keyFrameWanted = true
    private var lastSentMs = NEVER
    private var lastKeyFrameMs = NEVER

    fun requestKeyFrame() {
        keyFrameWanted = true
    }

    /**
     * Returns to the start state, so the next call asks for a key frame again.
     */
    fun reset() {
        keyFrameWanted = true
        lastSentMs = NEVER
        lastKeyFrameMs = NEVER
    }

    /**
     * A key frame goes out when one is wanted or due and at least
     * [minKeyFrameGapMs] passed since the last one. Otherwise a changed
     * picture is sent no faster than [maxFps], and a keep-alive after
     * [keepAliveMs] without sending.
     */
    fun next(nowMs: Long, changed: Boolean, maxFps: Int): FrameAction {
        // NEVER becomes Long.MAX_VALUE. This keeps nowMs - NEVER from overflowing and lets the
        // first key frame pass the gap check.
        val keyFrameGap = if (lastKeyFrameMs == NEVER) Long.MAX_VALUE else nowMs - lastKeyFrameMs
        // Periodic key frames start only after a first key frame went out. A keyFrameEveryMs of 0
        // turns them off.
        val keyFrameDue = (keyFrameEveryMs > 0 && lastKeyFrameMs != NEVER && keyFrameGap >= keyFrameEveryMs)
        return when {
            (keyFrameWanted || keyFrameDue) && keyFrameGap >= minKeyFrameGapMs -> FrameAction.KEY_FRAME
            else -> {
                val sinceSentMs = if (lastSentMs == NEVER) Long.MAX_VALUE else nowMs - lastSentMs
                // 10 fps gives 100 ms between pictures. A maxFps of 0 or less is treated as 1,
                // which gives 1_000 ms.
                val floorMs = 1_000L / maxFps.coerceAtLeast(1)
                when {
                    changed && sinceSentMs >= floorMs -> FrameAction.PICTURE
                    sinceSentMs >= keepAliveMs -> FrameAction.KEEP_ALIVE
                    else -> FrameAction.NONE
                }
            }
        }
    }

    /**
     * Every frame actually sent must be reported, keep-alives included, or the picture floor and
     * keep-alive timing drift.
     */
    fun sent(nowMs: Long, keyFrame: Boolean) {
        lastSentMs = nowMs
        if (keyFrame) {
            lastKeyFrameMs = nowMs
            keyFrameWanted = false
        }
    }

    companion object {
        private const val NEVER = Long.MIN_VALUE
        const val KEEP_ALIVE_MS: Long = 1_000L

        /** The minimum spacing between two key frames. */
        const val MIN_KEY_FRAME_GAP_MS: Long = 1_000L

        /** The periodic key-frame interval of the hardware path. */
        const val HARDWARE_KEY_FRAME_EVERY_MS: Long = 5_000L

        /** A cadence that also forces a key frame every [HARDWARE_KEY_FRAME_EVERY_MS]. */
        fun hardware(): FrameCadence = FrameCadence(keyFrameEveryMs = HARDWARE_KEY_FRAME_EVERY_MS)
    }
}
