package br.com.albeto.navigation

/**
 * Debounce state machine behind the "[NAV]" lines.
 *
 * The cluster reports guidance in separate notifications (navi status, turn, remaining
 * distance) that arrive interleaved. This tracker prints one start line, one line per new
 * next maneuver, one distance line per maneuver (rounded) and one stop line. A stop caused
 * by a status notification only becomes real after [stopDelayMs]; an ACTIVE/REROUTING
 * status or any turn/distance event before that cancels it.
 *
 * Pure state machine, no Android types, no coroutines: the caller feeds decoded packets
 * plus a [nowMs] timestamp and gets back zero or more log lines.
 */
class NavGuidanceTracker(
    private val turnOnlyTimeoutMs: Long = TURN_ONLY_TIMEOUT_MS,
    private val stopDelayMs: Long = STOP_DELAY_MS,
) {
    var active = false
        private set

    private var lastEventMs = 0L
    /**
     * Set by any known status and cleared only by reset, not by stop, so the turn-only timeout is
     * skipped until the next reset.
     */
    private var statusSeen = false

    // Non-null while a stop is pending: it only becomes real once [pendingStopAtMs] passes.
    private var pendingStop: String? = null
    private var pendingStopAtMs = 0L

    var nextTurn: String? = null
        private set
    var nextTurnMeters: Int? = null
        private set
    private var distanceLogged = false
    private var rerouting = false

    /**
     * Navi status notification. Only STATUS_ACTIVE/STATUS_REROUTING start guidance; any other
     * known status schedules a stop while guidance is running.
     */
    fun onStatus(code: Int, nowMs: Long): List<String> {
        // Unknown codes are ignored entirely: they neither mark a status as seen nor refresh
        // lastEventMs.
        val name = statusName(code) ?: return emptyList()
        statusSeen = true
        lastEventMs = nowMs
        val out = mutableListOf<String>()
        when (code) {
            STATUS_ACTIVE, STATUS_REROUTING -> {
                // The cluster is talking again: a stop that was about to happen is cancelled.
                pendingStop = null
                if (!active) out += start("status $name")
                val nowRerouting = code == STATUS_REROUTING
                if (nowRerouting && !rerouting) out += "$TAG rerouting"
                rerouting = nowRerouting
            }
            else -> {
                if (active) {
                    // The first reason and deadline stand while a stop is already pending.
                    if (pendingStop == null) {
                        pendingStop = "status $name"
                        // For example, INACTIVE at 10_000 ms with the default delay commits at
                        // 13_000 ms or later, via a later status or tick.
                        pendingStopAtMs = stopDelayMs + nowMs
                    }
                    // With a zero stopDelayMs the stop is committed in this same call.
                    out += commitDueStop(nowMs)
                }
            }
        }
        return out
    }

    /**
     * Turn notification. Starts guidance if it is not running and logs the label once per
     * new maneuver.
     */
    fun onTurn(label: String, nowMs: Long): List<String> {
        lastEventMs = nowMs
        // Any turn cancels a pending stop, even one whose label is blank or unchanged.
        pendingStop = null
        val out = mutableListOf<String>()
        if (!active) out += start("first turn event")
        val trimmed = label.trim()
        // A blank label still starts guidance but leaves nextTurn unchanged. Repeating the current
        // label logs nothing and keeps its distance state.
        if (trimmed.isNotEmpty() && trimmed != nextTurn) {
            nextTurn = trimmed
            // A new maneuver clears the previous distance so its first distance event is logged
            // again.
            nextTurnMeters = null
            distanceLogged = false
            out += "$TAG next turn: $trimmed"
        }
        return out
    }

    /**
     * Remaining-distance notification. Starts guidance if it is not running and logs the
     * rounded distance once per announced maneuver.
     */
    fun onDistance(meters: Int, nowMs: Long): List<String> {
        lastEventMs = nowMs
        pendingStop = null
        val out = mutableListOf<String>()
        if (!active) out += start("first distance event")
        // A negative distance still starts guidance and cancels a pending stop, but is not stored.
        if (meters >= 0) {
            nextTurnMeters = meters
            // A distance arriving before any turn label is stored silently. The first distance
            // after the label is the one logged.
            if (!distanceLogged && nextTurn != null) {
                distanceLogged = true
                out += "$TAG next turn in ${roundedMeters(meters)} m"
            }
        }
        return out
    }

    /** Exit notification from the cluster: stops guidance immediately. */
    fun onClusterStop(): List<String> =
        if (active) listOf(stop("cluster stop")) else emptyList()

    /**
     * Commits a pending stop whose delay has passed; otherwise stops guidance that never saw
     * a status notification once no event arrived for [turnOnlyTimeoutMs].
     */
    fun tick(nowMs: Long): List<String> {
        // A due pending stop wins over the inactivity timeout, so only one stop line comes out.
        val due = commitDueStop(nowMs)
        if (due.isNotEmpty()) return due
        // Only guidance that never saw a status times out. Status-driven guidance ends only
        // through a status, a cluster stop or reset.
        if (active && !statusSeen && nowMs - lastEventMs >= turnOnlyTimeoutMs) {
            // Integer division: 120_000 ms gives "120 s", 1_500 ms gives "1 s".
            return listOf(stop("no turn events for ${turnOnlyTimeoutMs / 1000} s"))
        }
        return emptyList()
    }

    private fun commitDueStop(nowMs: Long): List<String> {
        val reason = pendingStop ?: return emptyList()
        return if (active && nowMs >= pendingStopAtMs) listOf(stop(reason)) else emptyList()
    }

    /** Counterpart of "transport stopped": must NOT leave guidance running with a dead link. */
    fun reset(reason: String): List<String> {
        val out = if (active) listOf(stop(reason)) else emptyList()
        // Runs even when inactive so the next link starts with no stop pending and the turn-only
        // timeout armed again.
        pendingStop = null
        statusSeen = false
        lastEventMs = 0L
        return out
    }

    private fun start(reason: String): String {
        active = true
        return "$TAG guidance started ($reason)"
    }

    /**
     * Clears per-maneuver state but keeps statusSeen and lastEventMs, which only reset clears.
     */
    private fun stop(reason: String): String {
        active = false
        pendingStop = null
        rerouting = false
        nextTurn = null
        nextTurnMeters = null
        distanceLogged = false
        return "$TAG guidance stopped ($reason)"
    }

    companion object {
        const val TAG = "[NAV]"

        const val STATUS_UNAVAILABLE = 0
        const val STATUS_ACTIVE = 1
        const val STATUS_INACTIVE = 2
        const val STATUS_REROUTING = 3

        /** Delay before a stop requested by a status notification is committed. */
        const val STOP_DELAY_MS = 3_000L

        /** Inactivity (no event of any kind) that ends guidance that never saw a status notification. */
        const val TURN_ONLY_TIMEOUT_MS = 120_000L

        fun statusName(code: Int): String? = when (code) {
            STATUS_UNAVAILABLE -> "UNAVAILABLE"
            STATUS_ACTIVE -> "ACTIVE"
            STATUS_INACTIVE -> "INACTIVE"
            STATUS_REROUTING -> "REROUTING"
            else -> null
        }

        /** Uppercased type followed by the lowercased side, unless the side is missing, empty or "unspecified". */
        fun turnLabel(type: String, side: String?): String {
            // For example, (" turn ", " LEFT ") gives "TURN left", and a side of " Unspecified "
            // gives "TURN".
            val label = type.trim().uppercase()
            val normalizedSide = side?.trim()?.lowercase()
            return when {
                normalizedSide.isNullOrEmpty() -> label
                normalizedSide == "unspecified" -> label
                else -> "$label $normalizedSide"
            }
        }

        /**
         * Rounds the remaining distance so small decreasing ticks do not generate log lines:
         * <1 km -> nearest 10 m, >=1 km -> nearest 100 m.
         */
        fun roundedMeters(m: Int): Int = when {
            // Negative distances log as 0 m.
            m < 0 -> 0
            // Halves round up: 994 gives 990 and 995 gives 1000. Above that, 1049 gives 1000 and
            // 1050 gives 1100.
            m < 1000 -> ((m + 5) / 10) * 10
            else -> ((m + 50) / 100) * 100
        }
    }
}
