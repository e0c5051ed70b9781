package com.albeto.aareceiver

/**
 * Session-lifecycle pacing for reconnects. Not thread-safe.
 *
 *  1) Refused connects back off fast for [ReconnectTimings.refusedFastAttempts]
 *     attempts, then slow, without ever giving up.
 *  2) Each session end pauses for at least [ReconnectTimings.sessionPauseMs];
 *     after [ReconnectTimings.quickRedials] ends without a completed
 *     handshake, redials use the slow interval.
 *  3) Head-unit app exits may reopen at most
 *     [ReconnectTimings.userExitMaxReopens] times within
 *     [ReconnectTimings.userExitWindowMs].
 */
class ReconnectPolicy(
    val timings: ReconnectTimings = ReconnectTimings(),
    private val clock: MonotonicClock = MonotonicClock.SYSTEM,
) {
    private val userExitReopens = ArrayDeque<Long>()
    /**
     * Null until a session ends, so no pause applies before the first one.
     */
    private var lastSessionEndMs: Long? = null
    private var refusedAttempts = 0
    private var endsSinceHandshake = 0

    private fun nowMs(): Long = clock.nanoTime() / 1_000_000

    private fun remainingPauseMs(): Long {
        val end = lastSessionEndMs ?: return 0L
        return maxOf(0L, end + timings.sessionPauseMs - nowMs())
    }

    /** Delay before the first dial: whatever remains of the pause after the
     * last session end, or zero if none ended yet. */
    fun delayBeforeFirstDial(): Long = remainingPauseMs()

    /** Call after a connect attempt was refused / timed out; returns how long
     * to wait before the next attempt. Never gives up, and never undercuts the
     * remaining session pause. */
    fun onConnectFailed(): Long {
        refusedAttempts += 1
        // With three fast attempts, attempts 1-3 wait the fast interval and later ones the slow
        // one, until onConnected resets the count.
        return maxOf(
            if (refusedAttempts <= timings.refusedFastAttempts)
                timings.refusedFastIntervalMs
            else
                timings.refusedSlowIntervalMs,
            remainingPauseMs(),
        )
    }

    fun onConnected() { refusedAttempts = 0 }
    fun onHandshakeCompleted() { endsSinceHandshake = 0 }

    /** A session ended and re-listen was scheduled; returns the pause. */
    fun onSessionEnded(): Long {
        lastSessionEndMs = nowMs()
        endsSinceHandshake += 1
        return if (endsSinceHandshake <= timings.quickRedials) {
            timings.sessionPauseMs
        } else {
            // maxOf keeps a slow redial from being shorter than the normal pause.
            maxOf(timings.slowRedialIntervalMs, timings.sessionPauseMs)
        }
    }

    /** Records a head-unit app exit as a session end; returns the redial pause
     * while within the reopen budget for the window, or null once it is spent. */
    fun onUserExit(): Long? {
        val now = nowMs()
        // Drops reopens at least one window old, so one exactly userExitWindowMs old no longer
        // counts.
        while (userExitReopens.isNotEmpty() &&
            now - userExitReopens.first() >= timings.userExitWindowMs
        ) {
            userExitReopens.removeFirst()
        }
        // This counts as a session end even when the budget is spent, so the pause still restarts.
        val pause = onSessionEnded()
        if (userExitReopens.size >= timings.userExitMaxReopens) return null
        // Only granted reopens are recorded, so refusals never extend the window.
        userExitReopens.addLast(now)
        return pause
    }

    /** A session ended without a scheduled re-listen. */
    fun onSessionEndedWithoutRedial() { lastSessionEndMs = nowMs() }
}
