package com.albeto.apphost.handlebar

import kotlin.math.max

/** Followed-session rules. */
internal object FollowedRules {
    /** Map an OS transport command to the action forwarded to the followed player. PLAY and
     *  PAUSE both toggle based on whether the real player is playing; NEXT/PREVIOUS map
     *  directly. FAST_FORWARD / REWIND are not forwarded, so `null`. */
    fun forward(command: TransportCommand, realPlaying: Boolean): PlayerAction? = when (command) {
        // Both act as a toggle, so a PLAY while the real player plays pauses it.
        TransportCommand.PLAY, TransportCommand.PAUSE -> if (realPlaying) PlayerAction.PAUSE else PlayerAction.PLAY
        TransportCommand.SKIP_TO_NEXT -> PlayerAction.NEXT
        TransportCommand.SKIP_TO_PREVIOUS -> PlayerAction.PREVIOUS
        TransportCommand.FAST_FORWARD, TransportCommand.REWIND -> null
    }

    /**
     * The neutral anchor: position 0, speed 1, as of `now`.
     */
    fun neutral(nowMs: Long): SessionPlayback =
        SessionPlayback(0L, 1f, nowMs)

    /**
     * The snapshot we publish from the followed player's state. Advertised speed: the followed
     * player's own speed when playing (1 if it is not positive), else 0.
     */
    fun sessionPlayback(real: FollowedPlayback, nowMs: Long): SessionPlayback {
        // Paused publishes speed 0 so the position does not advance; a zero or negative playing
        // speed falls back to 1.
        val mult = if (real.playing) {
            if (real.speed > 0f) real.speed else 1f
        } else {
            0f
        }
        // Negative positions clamp to 0 and positionTimeMs 0 takes nowMs; e.g. playing at 2x,
        // position -5 publishes (0, 2, now).
        return SessionPlayback(
            max(real.positionMs, 0L),
            mult,
            if (real.positionTimeMs > 0L) real.positionTimeMs else nowMs,
        )
    }
}
