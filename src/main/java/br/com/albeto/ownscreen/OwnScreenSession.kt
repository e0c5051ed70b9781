/*
 * Runs one projection from start to stop as a state machine with no platform calls: Wi-Fi events,
 * link phases, power plans and clock ticks come in as calls, and every effect goes out through
 * OwnScreenActions. start resets all state and asks for Wi-Fi. A join starts the link, and link
 * phases move the phase between CONNECTING and STREAMING and record whether the dash is present.
 * Failures arm retry times that only tick fires, and each tick also feeds dash presence to a
 * BikeGoneDeadline whose events can end the session. Every exit goes through end.
 */
package br.com.albeto.ownscreen

import br.com.albeto.connection.BikeEvent
import br.com.albeto.connection.BikeGoneDeadline

/**
 * The projection session, with no Android in it.
 *
 * Every call returns nothing and acts through [OwnScreenActions]; [tick] is
 * the only method that ever tells it that time has passed.
 */
class OwnScreenSession(
    private val actions: OwnScreenActions,
    private val wifiRetryMs: LongArray = WIFI_RETRY_MS,
    private val linkRetryMs: Long = LINK_RETRY_MS,
) {
    /**
     * IDLE means not running; every entry point except start returns early while the phase is
     * IDLE.
     */
    var phase: SessionPhase = SessionPhase.IDLE
        private set

    /**
     * A fresh deadline is made on each start, so nothing from an earlier session carries over.
     */
    private var deadline = BikeGoneDeadline()
    private var wifiJoined = false
    private var linkStarted = false
    /**
     * Passed to deadline.evaluate on every tick; set by NEGOTIATING and STREAMING, and cleared by
     * Wi-Fi loss, RECONNECTING and link failures.
     */
    private var dashPresent = false
    /**
     * Indexes the Wi-Fi back-off table; it goes back to zero on start and on every successful
     * join.
     */
    private var wifiFailures = 0

    /**
     * Absolute due times in milliseconds, or NEVER when disarmed; only tick fires them.
     */
    private var wifiRetryAt = NEVER
    private var linkRetryAt = NEVER
    private var batteryLow = false
    /**
     * Starts as null, so the first plan after start is always logged.
     */
    private var lastPlanLine: String? = null

    fun isRunning(): Boolean = phase != SessionPhase.IDLE

    fun start(nowMs: Long) {
        // A second start while running is ignored, so it cannot reset live timers or counters.
        if (isRunning()) return
        deadline = BikeGoneDeadline()
        wifiJoined = false
        linkStarted = false
        dashPresent = false
        wifiFailures = 0
        wifiRetryAt = NEVER
        linkRetryAt = NEVER
        batteryLow = false
        lastPlanLine = null
        phase = SessionPhase.JOINING_WIFI
        actions.running(true)
        // One evaluation arms the gone timer from now.
        deadline.evaluate(nowMs, false)
        askWifi()
    }

    fun stop() = end(SessionEnd.RIDER)

    fun wifiJoined(nowMs: Long) {
        if (!isRunning()) return
        wifiJoined = true
        wifiFailures = 0
        wifiRetryAt = NEVER
        deadline.onBikeWifiFound(nowMs)
        actions.log(OwnScreenLog.WIFI_JOINED)
        // A rejoin after a loss leaves CONNECTING or STREAMING as it is; only the first join moves
        // the phase on.
        if (phase == SessionPhase.JOINING_WIFI) phase = SessionPhase.CONNECTING
        // The link is started only once.
        if (!linkStarted) {
            linkStarted = true
            actions.startLink()
        }
    }

    fun wifiFailed(nowMs: Long, failure: WifiFailure, detail: String) {
        if (!isRunning()) return
        when (failure) {
            WifiFailure.REFUSED -> {
                actions.log(OwnScreenLog.WIFI_REFUSED)
                end(SessionEnd.WIFI_REFUSED)
            }
            WifiFailure.NOT_SAVED -> {
                actions.log(OwnScreenLog.WIFI_NOT_SAVED)
                end(SessionEnd.WIFI_NOT_SAVED)
            }
            WifiFailure.NOT_FOUND -> {
                wifiJoined = false
                deadline.onBikeWifiNotFound()
                // The index is taken before the increment, so with the default table the first
                // failure waits 10_000 ms, the second 20_000 ms, and the third and every later one
                // 30_000 ms.
                val delay = wifiRetryMs[minOf(wifiFailures, wifiRetryMs.lastIndex)]
                wifiFailures++
                wifiRetryAt = nowMs + delay
                actions.log(OwnScreenLog.wifiNotFound(detail, delay))
            }
        }
    }

    fun wifiLost(nowMs: Long) {
        // A loss that arrives while not joined is ignored, so repeated loss reports log and arm
        // the rejoin only once.
        if (!isRunning() || !wifiJoined) return
        wifiJoined = false
        dashPresent = false
        if (phase == SessionPhase.STREAMING) phase = SessionPhase.CONNECTING
        actions.log(OwnScreenLog.WIFI_LOST)
        // The rejoin uses a fixed delay rather than the not-found back-off.
        wifiRetryAt = nowMs + WIFI_REJOIN_MS
    }

    fun link(nowMs: Long, link: LinkPhase) {
        if (!isRunning()) return
        when (link) {
            LinkPhase.NEGOTIATING -> {
                dashPresent = true
                phase = SessionPhase.CONNECTING
            }
            LinkPhase.STREAMING -> {
                dashPresent = true
                phase = SessionPhase.STREAMING
            }
            // These phases leave dashPresent and the phase untouched.
            LinkPhase.PROBING, LinkPhase.AWAITING_DASH -> Unit
            LinkPhase.RECONNECTING -> {
                dashPresent = false
                // Unlike the failures below, this arms no link retry.
                if (phase == SessionPhase.STREAMING) phase = SessionPhase.CONNECTING
            }
            LinkPhase.LISTEN_FAILED, LinkPhase.DASH_UNREACHABLE -> {
                dashPresent = false
                if (phase == SessionPhase.STREAMING) phase = SessionPhase.CONNECTING
                // With the default 3_000 ms, a failure at 5_000 ms makes the first tick at or
                // after 8_000 ms act on the link.
                linkRetryAt = nowMs + linkRetryMs
            }
        }
    }

    /**
     * [plan] is the map the caller already computed. The session logs it and
     * stops outright when the plan says the phone is too hot.
     */
    fun power(thermal: ThermalLevel, lowPowerMode: Boolean, plan: PowerPlan) {
        if (!isRunning()) return
        // The stop is checked before anything is logged, so a too-hot plan ends the session
        // without logging its numbers.
        if (plan.stop) {
            actions.log(OwnScreenLog.TOO_HOT)
            end(SessionEnd.TOO_HOT)
            return
        }
        // Change-gated: the plan is logged only when its line changes.
        val line = OwnScreenLog.powerPlan(thermal, lowPowerMode, plan)
        if (line != lastPlanLine) {
            lastPlanLine = line
            actions.log(line)
        }
        // Transitions only, not every sample.
        val low = plan.batteryWarning != null
        // batteryLow starts false, so a battery that is fine from the start logs nothing; a
        // warning logs BATTERY_LOW once, and later samples stay silent until it clears and
        // BATTERY_OK is logged.
        if (low != batteryLow) {
            batteryLow = low
            actions.log(if (low) OwnScreenLog.BATTERY_LOW else OwnScreenLog.BATTERY_OK)
        }
    }

    fun tick(nowMs: Long) {
        if (!isRunning()) return

        val retry = wifiRetryAt
        if (retry != NEVER && nowMs >= retry) {
            // Disarmed before asking, so a not-found failure reported from inside joinBikeWifi can
            // arm a fresh retry that this tick does not wipe out.
            wifiRetryAt = NEVER
            askWifi()
        }

        val probe = linkRetryAt
        if (probe != NEVER && nowMs >= probe) {
            // Disarmed before acting, for the same reason: a failure reported from inside
            // startLink can arm a new retry.
            linkRetryAt = NEVER
            when {
                wifiJoined -> actions.startLink()
                // Not joined: the next Wi-Fi join starts the link again.
                else -> linkStarted = false
            }
        }

        // The deadline is evaluated after the retries on every running tick, whether or not
        // anything else fired.
        when (deadline.evaluate(nowMs, dashPresent)) {
            BikeEvent.NONE -> Unit
            BikeEvent.GONE -> actions.log("[CONNECTION] bike gone — waiting for it to come back (stopping in 3 min)")
            BikeEvent.BACK -> actions.log("[CONNECTION] bike back")
            BikeEvent.STOP -> {
                actions.log("[CONNECTION] bike gone for 3 min — projection stopped")
                end(SessionEnd.BIKE_GONE)
            }
            BikeEvent.STOP_IGNITION_OFF -> {
                actions.log("[CONNECTION] bike Wi-Fi gone twice after the bike went away — ignition off, disconnecting")
                end(SessionEnd.BIKE_GONE)
            }
            BikeEvent.STOP_NEVER_CONNECTED -> {
                actions.log("[CONNECTION] never reached the dash in 10 min — stopping to save battery")
                end(SessionEnd.DASH_NOT_FOUND)
            }
        }
    }

    private fun askWifi() {
        actions.log("[WIFI] asking Android to join the bike Wi-Fi")
        actions.joinBikeWifi()
    }

    /** Funnels every exit. */
    private fun end(reason: SessionEnd) {
        // Makes end idempotent, so a second exit reports nothing more.
        if (!isRunning()) return
        // The phase becomes IDLE before any action runs, so actions that call back into the
        // session find it stopped and return early.
        phase = SessionPhase.IDLE
        // stopLink is called only when a link was started, so a session that never joined Wi-Fi
        // does not tear down a link.
        if (linkStarted) actions.stopLink()
        linkStarted = false
        actions.running(false)
        actions.ended(reason)
    }

    companion object {
        private const val NEVER = Long.MIN_VALUE

        /**
         * Uses the default back-off table and link retry delay.
         */
        fun create(actions: OwnScreenActions): OwnScreenSession = OwnScreenSession(actions)

        const val LINK_RETRY_MS: Long = 3_000L

        const val WIFI_REJOIN_MS: Long = 2_000L

        /**
         * Back-off for asking again after the bike Wi-Fi was not found. The
         * last value repeats for every retry after it: there is no cap.
         */
        val WIFI_RETRY_MS: LongArray = longArrayOf(10_000L, 20_000L, 30_000L)
    }
}
