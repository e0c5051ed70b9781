package br.com.albeto.recovery

import kotlin.collections.ArrayDeque

/**
 * Decision about the "Exit" button inside Android Auto — pure, without
 * Android, so it can be tested in a JVM.
 *
 * On exit, Android Auto is reopened while the bike is still connected.
 *
 * Cases where it stops instead of reopening:
 *  - a stop was already requested;
 *  - the bike is gone;
 *  - the bike is not connected;
 *  - too many reopens within [windowMs].
 */
class ExitPolicy(
    private val maxReopens: Int = MAX_REOPENS,
    private val windowMs: Long = WINDOW_MS,
) {

    private val reopens = ArrayDeque<Long>()

    /**
     * Decide what to do when the exit is detected, at [nowMs].
     */
    fun onUserExit(nowMs: Long, bikeConnected: Boolean, bikeGone: Boolean, stopping: Boolean): ExitDecision {
        // These checks run before pruning and recording, so a stop for these reasons never uses up
        // a reopen slot.
        if (stopping) {
            return ExitDecision(ExitAction.STOP, LOG_STOP_STOPPING)
        }
        if (bikeGone) {
            return ExitDecision(ExitAction.STOP, LOG_STOP_BIKE_GONE)
        }
        if (!bikeConnected) {
            return ExitDecision(ExitAction.STOP, LOG_STOP_NO_BIKE)
        }

        // Forget reopens that fell out of the window.
        while (reopens.isNotEmpty() && nowMs - reopens.first() >= windowMs) {
            reopens.removeFirst()
        }
        // A refused exit is not recorded. With reopens at 0, 30 s and 60 s, an exit at 90 s stops.
        // An exit at 120 s drops the reopen at 0 and reopens as 3/3.
        if (reopens.size >= maxReopens) {
            return ExitDecision(ExitAction.STOP, LOG_STOP_TOO_MANY)
        }
        reopens.addLast(nowMs)

        return ExitDecision(
            ExitAction.REOPEN,
            "$LOG_REOPEN (${reopens.size}/$maxReopens in 2 min)",
        )
    }

    companion object {
        /** Three returns in two minutes. */
        const val MAX_REOPENS = 3
        const val WINDOW_MS = 2 * 60 * 1000L

        const val LOG_REOPEN = "[AA] Exit chosen on the dash while the bike is still connected — reopening Android Auto"
        const val LOG_STOP_STOPPING = "[AA] Exit chosen in Android Auto — stopping the projection (stop already requested)"
        const val LOG_STOP_BIKE_GONE = "[AA] Exit chosen in Android Auto — stopping the projection (bike gone)"
        const val LOG_STOP_NO_BIKE = "[AA] Exit chosen in Android Auto — stopping the projection (bike not connected)"
        const val LOG_STOP_TOO_MANY = "[AA] Exit chosen in Android Auto — stopping the projection (already reopened 3 times in 2 min)"
    }
}
