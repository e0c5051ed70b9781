package com.albeto.aareceiver.protocol

import com.albeto.aareceiver.VideoRecoveryConfig

/**
 * Recovers the stream when video stops decoding while compressed frames keep arriving.
 *
 * Silence is not this monitor's affair ([StalePictureMonitor] covers that). This one covers
 * the case where bytes arrive but the decoder produces no frame. It escalates once to a focus
 * cycle, and if the stall lasts past `giveUpMs` it ends the session.
 */
class VideoRecoveryMonitor(
    private val config: VideoRecoveryConfig,
) {
    enum class Action {
        NONE,

        /** Run a focus cycle. */
        FOCUS_CYCLE,

        /** Recovery has failed; end the session. */
        END_SESSION,
    }

    private var undecodedSince: Long? = null
    private var lastInputAt: Long? = null

    /** Whether this stall already escalated to a focus cycle without decoded output in between. */
    private var cycleDone = false
    private var lastActionAt: Long? = null

    /** A compressed frame was fed to the decoder. */
    fun onCompressedInput(nowNanos: Long) {
        lastInputAt = nowNanos
        // Keeps the first undecoded input, so the stall is measured from its start.
        if (undecodedSince == null) undecodedSince = nowNanos
    }

    /** The decoder produced a frame: the stall is over. */
    fun onDecodedOutput() {
        undecodedSince = null
        cycleDone = false
    }

    /**
     * Decides what to do this tick for a decoder that has produced nothing since compressed input
     * first arrived after the last output.
     *
     * No action while input itself is idle ([VideoRecoveryConfig.inputFreshMs]), and at most one
     * action per [VideoRecoveryConfig.minActionSpacingMs].
     */
    fun evaluate(nowNanos: Long): Action {
        if (!config.enabled) return Action.NONE
        val stalledSince = undecodedSince ?: return Action.NONE
        val lastInput = lastInputAt ?: return Action.NONE
        // Input has gone idle. A silent stream belongs to StalePictureMonitor, not to this one.
        if (nowNanos - lastInput > config.inputFreshMs * NANOS_PER_MS) return Action.NONE
        val stalled = nowNanos - stalledSince
        val lastAction = lastActionAt
        // The spacing covers both actions, so a recent focus cycle can delay END_SESSION.
        if (lastAction != null && nowNanos - lastAction < config.minActionSpacingMs * NANOS_PER_MS) return Action.NONE

        // Checked before the cycle, so if giveUpMs is not above stallMs the session ends with no
        // cycle tried. State is not cleared, so END_SESSION repeats every minActionSpacingMs while
        // the stall lasts.
        if (stalled >= config.giveUpMs * NANOS_PER_MS) {
            lastActionAt = nowNanos
            return Action.END_SESSION
        }
        // At most one cycle per stall, and onDecodedOutput re-arms it. Example: stallMs 2000 and
        // giveUpMs 6000, with spacing under 4 s, give a cycle at 2 s and an end at 6 s.
        if (!cycleDone && stalled >= config.stallMs * NANOS_PER_MS) {
            cycleDone = true
            lastActionAt = nowNanos
            return Action.FOCUS_CYCLE
        }
        return Action.NONE
    }

    private companion object {
        const val NANOS_PER_MS = 1_000_000L
    }
}
