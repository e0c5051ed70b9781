package br.com.albeto.connection

/**
 * Pure dead-man's-switch logic for the connection lifecycle. Every evaluation
 * receives `nowMs`, so it is testable without time or threads; the service
 * applies the returned [BikeEvent].
 *
 * - Warn window (WARN_MS): passing it without the bike triggers [BikeEvent.GONE].
 * - Give up (LIMIT_MS): if the bike does not return, [BikeEvent.STOP].
 * - Wi-Fi path: once past the warn window, enough misses of the bike Wi-Fi
 *   stop the projection ([BikeEvent.STOP_IGNITION_OFF]).
 * - Initial deadline: if it never connected, give up
 *   ([BikeEvent.STOP_NEVER_CONNECTED]). It no longer applies after the first connection.
 */
class BikeGoneDeadline(
    private val warnMs: Long = WARN_MS,
    private val limitMs: Long = LIMIT_MS,
    private val wifiNotFoundLimit: Int = WIFI_NOT_FOUND_LIMIT,
    private val neverConnectedLimitMs: Long = NEVER_CONNECTED_LIMIT_MS,
    private val wifiGraceMs: Long = NEVER_CONNECTED_WIFI_GRACE_MS,
    private val neverConnectedHardLimitMs: Long = NEVER_CONNECTED_HARD_LIMIT_MS,
) {
    private var absentSince: Long? = null
    private var warned: Boolean = false
    private var stopped: Boolean = false
    private var connectedOnce: Boolean = false
    private var sessionStart: Long? = null
    private var wifiFoundBeforeConnecting: Long? = null
    private var wifiNotFound: Int = 0

    /** True once the GONE warning fired, until the bike returns or a stop happens. */
    val gone: Boolean
        get() = warned

    /** Counts bike Wi-Fi misses after the first connection. Ignored once stopped. */
    fun onBikeWifiNotFound() {
        // Misses before the first connection are not counted, so the Wi-Fi path cannot stop a
        // session that never connected.
        if (!this.stopped && this.connectedOnce) this.wifiNotFound++
    }

    /** Resets the miss count; before the first connection, records when the bike Wi-Fi was seen. */
    fun onBikeWifiFound(nowMs: Long) {
        this.wifiNotFound = 0
        // Only the latest sighting is kept. Each new sighting pushes the initial deadline out
        // again, up to the hard limit.
        if (!this.stopped && !this.connectedOnce) this.wifiFoundBeforeConnecting = nowMs
    }

    /**
     * Report at [nowMs] whether the bike is currently reachable and return what
     * the service must do.
     */
    fun evaluate(nowMs: Long, bikePresent: Boolean, initialDeadline: Boolean = true): BikeEvent {
        // stopped is never cleared, so a new session needs a new instance.
        if (this.stopped) return BikeEvent.NONE
        // Presence resets the absence timer and the miss count, so each absence is timed from
        // scratch.
        if (bikePresent) {
            this.connectedOnce = true
            this.absentSince = null
            this.wifiNotFound = 0
            return if (this.warned) {
                this.warned = false
                BikeEvent.BACK
            } else {
                BikeEvent.NONE
            }
        }
        if (!this.connectedOnce) {
            // The session clock starts at the first absent evaluation, not at construction.
            val start = this.sessionStart ?: nowMs.also { this.sessionStart = it }
            // With initialDeadline false, nothing stops, but the session start is still recorded.
            return if (initialDeadline && nowMs >= this.neverConnectedDeadline(start)) {
                this.stopped = true
                BikeEvent.STOP_NEVER_CONNECTED
            } else {
                BikeEvent.NONE
            }
        }
        // The absence timer starts at the first absent evaluation after presence.
        val since = this.absentSince ?: nowMs.also { this.absentSince = it }
        val gone = nowMs - since
        return when {
            // The limit is checked first, so STOP wins when both apply. Misses counted earlier in
            // the absence take effect at the warn window, so with defaults, two misses and 5 s
            // absent give STOP_IGNITION_OFF without any GONE.
            gone >= this.limitMs -> {
                this.stopped = true
                this.warned = false
                BikeEvent.STOP
            }
            gone >= this.warnMs && this.wifiNotFound >= this.wifiNotFoundLimit -> {
                this.stopped = true
                this.warned = false
                BikeEvent.STOP_IGNITION_OFF
            }
            // GONE fires once per absence. warned blocks repeats until BACK or a stop.
            gone >= this.warnMs && !this.warned -> {
                this.warned = true
                BikeEvent.GONE
            }
            else -> BikeEvent.NONE
        }
    }

    /** Initial deadline, extended by the Wi-Fi grace up to the hard limit. */
    private fun neverConnectedDeadline(start: Long): Long {
        val base = start + this.neverConnectedLimitMs
        val observed = this.wifiFoundBeforeConnecting ?: return base
        // With start 0 and defaults: seen at 550_000 gives 670_000; seen at 850_000 is capped at
        // 900_000; seen at 100_000 keeps 600_000. The deadline never falls below base.
        return maxOf(base, minOf(observed + this.wifiGraceMs, start + this.neverConnectedHardLimitMs))
    }

    companion object {
        /** Warn window: passing it without the bike triggers [BikeEvent.GONE]. */
        const val WARN_MS: Long = 5_000

        /** Absence window before giving up. */
        const val LIMIT_MS: Long = 180_000

        /** Bike Wi-Fi misses, after the warning, before stopping. */
        const val WIFI_NOT_FOUND_LIMIT: Int = 2

        /** Give up if never connected within this long after the session starts. */
        const val NEVER_CONNECTED_LIMIT_MS: Long = 600_000

        /** Grace after the bike Wi-Fi was seen before connecting. */
        const val NEVER_CONNECTED_WIFI_GRACE_MS: Long = 120_000

        /** The extended deadline never exceeds this cap from the session start. */
        const val NEVER_CONNECTED_HARD_LIMIT_MS: Long = 900_000

        const val PERIOD_MS: Long = 1_000

        /** Service-notification texts switched by the GONE/BACK events. */
        const val NOTIF_PROJECTING: String = "Projetando no painel da moto"
        const val NOTIF_GONE: String = "Moto desligada — esperando ela voltar"

        @JvmStatic
        fun notificationText(gone: Boolean): String =
            if (gone) NOTIF_GONE else NOTIF_PROJECTING

        /**
         * The "3 min", "twice" and "10 min" in these texts are literal and do not follow LIMIT_MS,
         * WIFI_NOT_FOUND_LIMIT or NEVER_CONNECTED_LIMIT_MS.
         */
        const val LOG_GONE: String = "[CONNECTION] bike gone — waiting for it to come back (stopping in 3 min)"
        const val LOG_BACK: String = "[CONNECTION] bike back"
        const val LOG_STOP: String = "[CONNECTION] bike gone for 3 min — projection stopped"
        const val LOG_STOP_IGNITION_OFF: String =
            "[CONNECTION] bike Wi-Fi gone twice after the bike went away — ignition off, disconnecting"
        const val LOG_STOP_NEVER_CONNECTED: String =
            "[CONNECTION] never reached the dash in 10 min — stopping to save battery"
    }
}
