package br.com.albeto.accessory.music

/**
 * Music-session watchdog and rest-timer logic: a pure state machine fed with the connection
 * state and the quiet streak, returning what the caller should do.
 */
class MusicSessionWatch {

    /**
     * Per-tick evaluation: starts the no-devices grace window when no light is connected, and
     * says whether to stop (with the reason), plus the warning state and whether it just changed.
     */
    fun check(anyConnected: Boolean, quietForMs: Long, nowMs: Long): MusicWatchResult {
        // One connected tick cancels the grace window. The first tick with no light starts it.
        if (anyConnected) {
            noDevicesSince = null
        } else if (noDevicesSince == null) {
            noDevicesSince = nowMs
        }
        // Example: no lights since 10_000, so a check at 40_000 stops.
        val noDevicesTooLong = noDevicesSince?.let { nowMs - it >= NO_DEVICES_STOP_MS } == true
        // A stop does not update the warning, and changed is always false on a stop.
        if (noDevicesTooLong) return MusicWatchResult(MusicStop.NO_DEVICES, silent, false)
        if (quietForMs >= SILENCE_STOP_MS) {
            return MusicWatchResult(MusicStop.SILENCE, silent, false)
        }
        val nowSilent = quietForMs >= SILENCE_WARN_MS
        // True only on a transition, such as quiet going from 7_999 to 8_000 or back below.
        val changed = nowSilent != silent
        silent = nowSilent
        return MusicWatchResult(null, silent, changed)
    }

    /**
     * The rest timer's gate: true exactly once each time the quiet streak first crosses
     * [REST_AFTER_MS].
     */
    fun shouldRest(quietForMs: Long): Boolean {
        // Dropping below the threshold re-arms the gate. Example: 600 gives true, 900 false, 100
        // false, 700 true.
        if (quietForMs < REST_AFTER_MS) {
            resting = false
            return false
        }
        if (resting) return false
        resting = true
        return true
    }

    /** Drop all state at a session boundary. */
    fun reset() {
        noDevicesSince = null
        silent = false
        resting = false
    }

    private var noDevicesSince: Long? = null
    private var resting = false

    /** Whether the no-music warning is currently raised. Cleared by [reset]. */
    var silent: Boolean = false
        private set

    companion object {
        /** Quiet streak after which the lights rest. */
        const val REST_AFTER_MS = 500L

        /** Quiet for this long raises the silence warning. */
        const val SILENCE_WARN_MS = 8_000L

        /** Quiet for this long stops the session. */
        const val SILENCE_STOP_MS = 180_000L

        /** No connected light for this long stops the session. */
        const val NO_DEVICES_STOP_MS = 30_000L

        /** Period of the watch checks. */
        const val WATCH_MS = 1_000L
    }
}
