package br.com.albeto.aacontrol

/**
 * Returns Android Auto to the map ONCE when guidance ends, by sending the map
 * shortcut key. Pure and clock-injected: one press, delayed by [DELAY_MS],
 * followed by a [SETTLE_MS] settle window, spaced by [MIN_SPACING_MS], and
 * cancelled the moment the rider uses Android Auto.
 */
class MapReturnPolicy(
    private val delayMs: Long = DELAY_MS,
    private val settleMs: Long = SETTLE_MS,
    private val minSpacingMs: Long = MIN_SPACING_MS,
    private val stillMs: Long = STILL_MS,
    private val stillSpacingMs: Long = STILL_SPACING_MS,
    private val riderQuietMs: Long = RIDER_QUIET_MS,
) {

    /** What started the return — names the press in the log lines. */
    enum class Trigger(val why: String) {
        /** The rider arrived or stopped guidance. */
        GUIDANCE_ENDED("the guidance ended"),

        /** The navigation app let go of the navigation focus. */
        NAV_FOCUS_RELEASED("the navigation app let go of the navigation focus"),

        /** The navigation app stopped its guidance feed. */
        NAV_FEED_STOPPED("the navigation app stopped its guidance feed"),

        /** No new Android Auto picture for a while and no guidance. */
        STILL_PICTURE("a still Android Auto picture without guidance"),
    }

    /** The navigation app's focus and feed changes. */
    enum class NavAppEvent { FOCUS_PHONE, FOCUS_CAR, FEED_STARTED, FEED_STOPPED }

    /**
     * pressMapKey is true only on the tick that actually sends the map key. logLines are emitted
     * either way.
     */
    class Step(val pressMapKey: Boolean, val logLines: List<String>)

    /**
     * The phases run IDLE → WAITING (armed until dueAtMs) → SETTLING (pressed, busy until
     * settledAtMs) → IDLE. Arming works only from IDLE, so a trigger during WAITING or SETTLING is
     * dropped.
     */
    private enum class Phase { IDLE, WAITING, SETTLING }

    private var phase = Phase.IDLE
    private var dueAtMs = 0L
    private var settledAtMs = 0L
    /**
     * Null until the first press, so the first arm of a session never meets the spacing rule.
     */
    private var lastPressMs: Long? = null
    /**
     * Set only by still-picture presses. It feeds the separate STILL_SPACING_MS rule.
     */
    private var lastStillPressMs: Long? = null
    private var trigger = Trigger.GUIDANCE_ENDED

    // What the navigation app currently holds, and whether guidance is active.
    private var guiding = false
    private var feedRunning = false
    private var phoneHasNavFocus = false

    // Latch for the still-picture rule: one silence gap is judged once; a fresh
    // picture re-arms it.
    private var stillHandled = false

    /** True while a return is pending or settling. */
    val mapMayBeAway: Boolean get() = phase != Phase.IDLE

    /** A new Android Auto session: forget everything about the previous one. */
    fun onSessionChanged(): List<String> {
        guiding = false
        feedRunning = false
        phoneHasNavFocus = false
        stillHandled = false
        return cancel("the Android Auto session changed")
    }

    /** Guidance starting cancels a pending return; guidance ending arms one. */
    fun onGuidance(active: Boolean, enabled: Boolean, nowMs: Long): List<String> {
        // Only edges count. A repeated report of the same guidance state neither cancels nor
        // re-arms.
        if (active == guiding) return emptyList()
        guiding = active
        return if (active) cancel("guidance started again")
        else arm(Trigger.GUIDANCE_ENDED, delayMs, enabled, nowMs, "guidance ended")
    }

    /**
     * One sighting of the navigation app. Only the ENDING edges arm —
     * `FOCUS_PHONE`/`FEED_STARTED` just record what is held.
     */
    fun onNavApp(event: NavAppEvent, enabled: Boolean, nowMs: Long): List<String> {
        val ended = when (event) {
            NavAppEvent.FOCUS_PHONE -> { phoneHasNavFocus = true; false }
            NavAppEvent.FEED_STARTED -> { feedRunning = true; false }
            // Releasing focus is an ending only if the phone held it. The old value is returned
            // and then cleared, so a second FOCUS_CAR in a row does not arm.
            NavAppEvent.FOCUS_CAR -> phoneHasNavFocus.also { phoneHasNavFocus = false }
            NavAppEvent.FEED_STOPPED -> feedRunning.also { feedRunning = false }
        }
        // The held focus and feed are still recorded while guiding, but only the end of guidance
        // may arm then.
        if (!ended || guiding) return emptyList()
        val trigger = if (event == NavAppEvent.FOCUS_CAR)
            Trigger.NAV_FOCUS_RELEASED else Trigger.NAV_FEED_STOPPED
        val what = if (event == NavAppEvent.FOCUS_CAR)
            "let go of the navigation focus" else "stopped its guidance feed"
        return arm(trigger, delayMs, enabled, nowMs, "navigation app gone ($what)")
    }

    /**
     * One picture sighting. [silentMs] is how long no new Android Auto picture
     * has arrived; null resets the judgment like a fresh picture. Once it reaches
     * [stillMs] with no guidance, a return is armed — unless the rider used
     * Android Auto within [riderQuietMs] or a still-picture press was sent within
     * [stillSpacingMs]. Each gap is judged once ([stillHandled]).
     */
    fun onPicture(
        silentMs: Long?,
        msSinceRiderInput: Long,
        enabled: Boolean,
        nowMs: Long,
    ): List<String> {
        if (silentMs == null || silentMs < stillMs) {
            stillHandled = false
            return emptyList()
        }
        // Every later exit has already consumed this gap, so a disabled, busy-by-rider or
        // spaced-out gap is not judged again until a fresh picture resets the latch.
        if (stillHandled || guiding || phase != Phase.IDLE) return emptyList()
        // The latch is set before the enabled check. Enabling the policy in the middle of a gap
        // does not act on that gap.
        stillHandled = true
        if (!enabled) return emptyList()
        val seconds = stillMs / 1000
        if (msSinceRiderInput < riderQuietMs) {
            return listOf(
                "$TAG no Android Auto picture for $seconds s, but the rider used Android Auto " +
                    "${msSinceRiderInput / 1000} s ago: no return to the map",
            )
        }
        lastStillPressMs?.let { pressedAt ->
            if (nowMs - pressedAt < stillSpacingMs) {
                return listOf(
                    "$TAG no Android Auto picture for $seconds s, no return to the map (one was sent " +
                        "${(nowMs - pressedAt) / 1000} s ago)",
                )
            }
        }
        val why = "no Android Auto picture for $seconds s without guidance " +
            "(navigation app closed?)"
        // A delay of 0 makes the press due on the next tick with a ready session.
        return arm(Trigger.STILL_PICTURE, 0, enabled, nowMs, why)
    }

    /** Input was forwarded to Android Auto: the rider is using it. */
    fun onRiderInput(): List<String> = cancel(REASON_RIDER)

    /**
     * In WAITING the order matters. Browsing cancels even before the press is due, while session
     * readiness is checked only once it is due.
     */
    fun tick(nowMs: Long, sessionReady: Boolean, riderBrowsing: Boolean): Step = when (phase) {
        Phase.IDLE -> NOTHING

        Phase.SETTLING -> {
            // SETTLING ignores riderBrowsing and sessionReady. It just waits out settleMs.
            if (nowMs >= settledAtMs) phase = Phase.IDLE
            NOTHING
        }

        Phase.WAITING -> when {
            riderBrowsing -> Step(false, cancel(REASON_RIDER))
            nowMs < dueAtMs -> NOTHING
            !sessionReady -> Step(false, cancel("no Android Auto session"))
            else -> {
                phase = Phase.SETTLING
                settledAtMs = nowMs + settleMs
                // Every press, still-picture ones included, restarts the MIN_SPACING_MS window for
                // all triggers.
                lastPressMs = nowMs
                if (trigger == Trigger.STILL_PICTURE) lastStillPressMs = nowMs
                Step(true, listOf(pressedLine(trigger)))
            }
        }
    }

    private fun arm(
        trigger: Trigger,
        delay: Long,
        enabled: Boolean,
        nowMs: Long,
        what: String,
    ): List<String> {
        // A disabled or busy policy drops the trigger without any log line.
        if (!enabled || phase != Phase.IDLE) return emptyList()
        // For example, a press at 10_000 and a trigger at 50_000: 40 s is less than 60 s, so the
        // press is refused and the log says "40 s ago".
        lastPressMs?.let { pressedAt ->
            if (nowMs - pressedAt < minSpacingMs) {
                return listOf(
                    "$TAG $what, no return to the map (one was sent " +
                        "${(nowMs - pressedAt) / 1000} s ago)",
                )
            }
        }
        this.trigger = trigger
        phase = Phase.WAITING
        dueAtMs = nowMs + delay
        return listOf("$TAG $what, returning to the map ${if (delay <= 0) "now" else "in ${delay / 1000} s"}")
    }

    /**
     * A cancel also ends SETTLING early, but only a cancelled WAITING phase is logged.
     */
    private fun cancel(reason: String): List<String> {
        val wasWaiting = phase == Phase.WAITING
        phase = Phase.IDLE
        return if (wasWaiting) listOf("$TAG return to the map cancelled: $reason") else emptyList()
    }

    companion object {
        /** Android Auto keycode of the map shortcut. */
        const val MAP_KEY = 65538

        /** Wait between the trigger and the press. */
        const val DELAY_MS = 1000L

        /** How long after a press the policy stays busy before it may arm again. */
        const val SETTLE_MS = 3000L

        /** Minimum spacing between presses of ours — a broken rule cannot spam. */
        const val MIN_SPACING_MS = 60_000L

        /** Picture silence before the still-picture judgment. */
        const val STILL_MS = 8_000L

        /** Minimum spacing between still-picture presses. */
        const val STILL_SPACING_MS = 600_000L

        /** Rider-input recency that holds the still-picture press. */
        const val RIDER_QUIET_MS = 60_000L

        const val TAG = "[NAV]"

        private const val REASON_RIDER = "the rider is using Android Auto"

        /** Log line for a sent press. */
        fun pressedLine(trigger: Trigger): String =
            "$TAG map shortcut sent: back to the map after ${trigger.why} (once)"

        /** The press line for the guidance-ended trigger. */
        val LOG_PRESSED = pressedLine(Trigger.GUIDANCE_ENDED)

        private val NOTHING = Step(false, emptyList())
    }
}
