package com.albeto.aareceiver.protocol

import com.albeto.aareceiver.StalePictureConfig

/**
 * Watches for video that goes quiet after it was expected.
 *
 * The monitor asks for a key frame first. Repeated unanswered asks are then escalated to a full
 * focus cycle, throttled by [StalePictureConfig.minCycleSpacingMs].
 */
internal class StalePictureMonitor(
    private val config: StalePictureConfig,
) {
    enum class Action {
        NONE,
        ASK,
        FOCUS_CYCLE,
    }

    /** Set once video is expected; null while nothing is awaited. */
    private var waitingSince: Long? = null
    private var unansweredAsks: Int = 0
    private var lastCycleAt: Long? = null

    /** Marks video as due from [nowNanos] on. */
    fun onVideoExpected(nowNanos: Long) {
        waitingSince = nowNanos
    }

    /**
     * Moves the silence window forward only while video is awaited. Any frame counts as an answer
     * and clears the ask count.
     */
    fun onVideo(nowNanos: Long) {
        if (waitingSince != null) waitingSince = nowNanos
        unansweredAsks = 0
    }

    /**
     * Decides what to do this tick once [StalePictureConfig.silenceMs] has passed since video was
     * last expected or received.
     *
     * [lastInboundNanos] is the last time anything arrived from the head unit: if that is older
     * than [StalePictureConfig.aliveWithinMs], no action is taken.
     */
    fun evaluate(
        nowNanos: Long,
        lastInboundNanos: Long,
    ): Action {
        if (!config.enabled) return Action.NONE
        if (waitingSince == null) return Action.NONE
        if (nowNanos - waitingSince!! < config.silenceMs * NANOS_PER_MS) return Action.NONE
        // The head unit itself has gone quiet, so the silence is not blamed on video.
        if (nowNanos - lastInboundNanos > config.aliveWithinMs * NANOS_PER_MS) return Action.NONE

        // Restarting the window keeps consecutive actions at least silenceMs apart.
        waitingSince = nowNanos
        // With asksBeforeCycle 2, the monitor asks, asks again, then cycles on the third expiry if
        // minCycleSpacingMs has passed. A value of zero or less never cycles.
        val canCycle =
            config.asksBeforeCycle > 0 &&
                unansweredAsks >= config.asksBeforeCycle &&
                (lastCycleAt == null || nowNanos - lastCycleAt!! >= config.minCycleSpacingMs * NANOS_PER_MS)
        if (canCycle) {
            lastCycleAt = nowNanos
            unansweredAsks = 0
            return Action.FOCUS_CYCLE
        }
        // A throttled cycle falls back to another ask, and the count keeps rising.
        unansweredAsks++
        return Action.ASK
    }

    private companion object {
        const val NANOS_PER_MS = 1_000_000L
    }
}
