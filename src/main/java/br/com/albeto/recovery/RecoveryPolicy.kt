package br.com.albeto.recovery

/**
 * Self-healing without user action, and without unnecessary restarts.
 *
 * [decide] looks at each side separately:
 *
 *  - bike Wi-Fi up + connection open + > BIKE_KEYFRAME_MS without a frame →
 *    encoder frozen → ask for a keyframe (cheap); after BIKE_RESTART_MS restart
 *    the *bike connection*.
 *  - the bike's automatic reconnection ran out and the Wi-Fi is still up →
 *    action right away, without waiting.
 *  - Android Auto with recent user input but without a decoded frame for
 *    > AA_RESTART_MS → restart the AA session.
 *
 * Pure decision over [Signals]; the states carried between ticks live in [Memory].
 * Time always enters by `nowMs`, never calling the system.
 */
object RecoveryPolicy {

    /** Bike: no frame for this long asks for a keyframe; for the restart limit, restarts. */
    const val BIKE_KEYFRAME_MS = 6_000L
    /**
     * Between BIKE_KEYFRAME_MS and this limit, the single keyframe request is the only action on
     * the bike.
     */
    const val BIKE_RESTART_MS = 20_000L

    /** AA: stall this long before restarting the session. */
    const val AA_RESTART_MS = 20_000L

    /** User input this recent means AA is expected to produce frames. */
    const val AA_INPUT_RECENT_MS = 3_000L

    /** A frame this old counts as "nothing is flowing". Without input, AA's
     * compressed video can remain unchanged for a few
     * seconds and still be healthy; 3s avoids
     * misinterpreting normal idle as a freeze. */
    const val FLOWING_MS = 3_000L

    /**
     * The base wait of the escalation. It is doubled per attempt (15/30/60 s),
     * so between attempts the stream has time to recover on its own.
     */
    const val BASE_WAIT_MS = 15_000L

    /** Minimum interval between two recovery actions, on either side. */
    const val MIN_ACTION_INTERVAL_MS = 5_000L

    /** Attempts before GIVING UP the side and waiting for the user. */
    const val MAX_RESTARTS = 3

    /** This long healthy *resets* the attempts — from then on we trust the side again:
     * right after a fix there's no residual backoff. */
    const val HEALTHY_WINDOW_MS = 60_000L

    fun decide(s: Signals, m: Memory): Decision {
        // Not projecting, or the user left: nothing to recover.
        if (!s.projecting || s.userExited) {
            // Memory passes through unchanged, so stall start, attempts and healthy streaks
            // survive a pause in projection.
            return Decision(Action.NONE, null, "", m)
        }

        // Health is updated before the action throttle below, so healthy streaks and episode flags
        // keep advancing even on ticks where no action may be taken.
        val (aaSide, aaRecovered) = updateHealth(m.aa, flowingAa(s), s.nowMs)
        val (bikeSide, bikeRecovered) = updateHealth(m.bike, flowingBike(s), s.nowMs)
        // Time since the AA pipeline FIRST stalled (input recent, no frames): the
        // restart is taken only after AA_RESTART_MS in that window.
        val stallSince = if (aaStalled(s)) (m.aaStallSinceMs ?: s.nowMs) else null

        val carry = m.copy(aa = aaSide, bike = bikeSide, aaStallSinceMs = stallSince)
        // Names the side whose first healthy tick follows an episode, which is the cue for
        // recoveredLine. If both recover on the same tick, only the bike is reported.
        val recovered = when {
            bikeRecovered -> Side.BIKE
            aaRecovered -> Side.AA
            else -> null
        }

        // At most one action per MIN_ACTION_INTERVAL_MS, across both sides.
        if (m.lastActionMs != null && s.nowMs - m.lastActionMs < MIN_ACTION_INTERVAL_MS) {
            // A throttled tick still returns carry, so this tick's health bookkeeping is not lost.
            return Decision(Action.NONE, null, "", carry, recovered)
        }

        // The bike is checked first, and only one action happens per tick. An AA action therefore
        // waits at least MIN_ACTION_INTERVAL_MS after a bike action.
        decideSide(Side.BIKE, bikeFreeze(s), carry.bike, s.nowMs)?.let { (a, r, st) ->
            return Decision(a, Side.BIKE, r, carry.copy(bike = st, lastActionMs = s.nowMs), recovered, st.attempts)
        }
        decideSide(Side.AA, aaFreeze(s, stallSince), carry.aa, s.nowMs)?.let { (a, r, st) ->
            return Decision(a, Side.AA, r, carry.copy(aa = st, lastActionMs = s.nowMs), recovered, st.attempts)
        }
        return Decision(Action.NONE, null, "", carry, recovered)
    }

    fun logLine(d: Decision): String? = when (d.action) {
        Action.NONE -> null
        Action.REQUEST_KEYFRAME -> {
            val what = if (d.side == Side.AA) "requesting a keyframe from Android Auto"
                       else "requesting a keyframe from the encoder"
            "[RECOVERY] $what: ${d.reason}"
        }
        // attempt is the count after this restart, so it runs 1..MAX_RESTARTS.
        Action.RESTART_AA -> "[RECOVERY] restarting Android Auto (${d.attempt}/$MAX_RESTARTS): ${d.reason}"
        Action.RESTART_BIKE -> "[RECOVERY] restarting the bike connection (${d.attempt}/$MAX_RESTARTS): ${d.reason}"
        Action.GIVE_UP -> "[RECOVERY] gave up reconnecting ${sideName(d.side)} after $MAX_RESTARTS attempts — tap Try again: ${d.reason}"
    }

    fun recoveredLine(side: Side) = "[RECOVERY] video back (${sideName(side)})"

    private fun sideName(side: Side?) = if (side == Side.AA) "Android Auto" else "the bike"

    /** AA-side flow: session alive, decoder has already produced a frame, and not stalled. */
    private fun flowingAa(s: Signals) =
        s.aaSessionAlive && s.aaHasDecoded && !aaStalled(s)

    /** Bike-side flow: Wi-Fi and connection up, and a frame sent recently. */
    private fun flowingBike(s: Signals) =
        s.bikeWifi && s.bikeConnected && s.msWithoutBikeFrame < FLOWING_MS

    /**
     * A freeze that the wait (or immediate) makes worth ACTING on — or null when
     * we must not touch this side.
     */
    private fun bikeFreeze(s: Signals): Freeze? {
        // Wi-Fi down: real link silence, not a freeze. Vetoes everything.
        if (!s.bikeWifi) return null

        // The channel already started reconnecting: it's the owner. We don't
        // interfere, or we would snatch the revival from under its feet.
        if (s.bikeReconnecting) return null

        // Wi-Fi up and the automatic reconnection ran out. Run immediately,
        // without counting windows.
        if (s.bikeGaveUp) return Freeze(
            msWithoutFrame = s.msWithoutBikeFrame,
            restartLimitMs = BIKE_RESTART_MS,
            immediate = true,
            description = "the bike stopped responding and its automatic reconnection ran out with the Wi-Fi on",
        )

        // Connected, but no frame being delivered: encoder/socket froze
        // even though the socket looks open. The keyframe is cheap and comes
        // before touching the connection.
        if (s.bikeConnected && s.msWithoutBikeFrame != NO_FRAME &&
            s.msWithoutBikeFrame >= BIKE_KEYFRAME_MS
        ) return Freeze(
            msWithoutFrame = s.msWithoutBikeFrame,
            restartLimitMs = BIKE_RESTART_MS,
            immediate = false,
            description = "no frame sent to the bike for ${s.msWithoutBikeFrame / 1000} s (connection open)",
        )

        // Also reached when nothing has been sent yet (NO_FRAME), or when the connection is closed
        // but Wi-Fi is up and reconnection hasn't given up. Those cases are not treated as a
        // freeze.
        return null
    }

    /**
     * Stall with input: the session is alive and the user is interacting,
     * but no frame has come through the pipeline for FLOWING_MS.
     */
    private fun aaStalled(s: Signals) =
        s.aaSessionAlive && s.aaHasDecoded &&
            s.msWithoutAaInput < AA_INPUT_RECENT_MS &&
            s.msWithoutAaFrame >= FLOWING_MS

    /**
     * AA-side freeze, counted from when the stall began; null when AA is not stalled.
     * Restarts after AA_RESTART_MS of stall.
     */
    private fun aaFreeze(s: Signals, stallSinceMs: Long?): Freeze? {
        val since = stallSinceMs ?: return null
        // The stall is only detected FLOWING_MS after the last frame, so that gap is added back.
        // For example, a stall seen at 10 000 with now at 27 000 gives 17 000 + 3 000 = 20 000,
        // which reaches AA_RESTART_MS.
        return Freeze(
            msWithoutFrame = s.nowMs - since + FLOWING_MS,
            restartLimitMs = AA_RESTART_MS,
            immediate = false,
            description = "Android Auto is sending video but nothing was decoded for " +
                "${(s.nowMs - since + FLOWING_MS) / 1000} s",
            keyframeStep = false,
        )
    }

    /**
     * Decision for ONE side: keyframe at most once per episode, then
     * escalating and limited restarts. The gate [SideState.nextActionMs]
     * holds back every action on this side until it has passed.
     */
    private fun decideSide(
        side: Side,
        freeze: Freeze?,
        state: SideState,
        nowMs: Long,
    ): Triple<Action, String, SideState>? {
        if (freeze == null) return null
        // Give-up holds until the side has been healthy long enough.
        if (state.gaveUp) return null
        if (nowMs < state.nextActionMs) return null

        // An immediate freeze skips the keyframe and restarts at once, but it is still held by
        // nextActionMs.
        val waited = freeze.immediate || freeze.msWithoutFrame >= freeze.restartLimitMs
        if (!waited) {
            // Before restarting, ask the encoder for a keyframe (at most once
            // per episode). Below the limit this is the only move.
            if (freeze.keyframeStep && !state.keyframeRequested) {
                return Triple(
                    Action.REQUEST_KEYFRAME,
                    freeze.description,
                    state.copy(keyframeRequested = true, inEpisode = true),
                )
            }
            // Below the limit with the keyframe already asked (or no keyframe step, as on AA), the
            // side just waits.
            return null
        }
        // attempts only reaches MAX_RESTARTS after three restarts, so the shift below uses 0..2.
        if (state.attempts >= MAX_RESTARTS) {
            return Triple(Action.GIVE_UP, freeze.description, state.copy(gaveUp = true))
        }

        // BASE_WAIT * 2^attempts: 15s, 30s, 60s between the attempts.
        // Immediate or not, the next action only happens after the wait.
        val next = BASE_WAIT_MS shl state.attempts
        val action = if (side == Side.AA) Action.RESTART_AA else Action.RESTART_BIKE
        return Triple(
            action,
            freeze.description,
            state.copy(
                attempts = state.attempts + 1,
                keyframeRequested = false,
                nextActionMs = nowMs + next,
                inEpisode = true,
            ),
        )
    }

    /**
     * Healthy uptime heals the side: [HEALTHY_WINDOW_MS] of uninterrupted flow
     * resets attempts, give-up and gate. Returns the state and whether we were IN
     * an episode (before this tick): that's what distinguishes a recovery from
     * background noise (evidence for the "video back" log line).
     */
    private fun updateHealth(state: SideState, flowing: Boolean, nowMs: Long): Pair<SideState, Boolean> {
        if (!flowing) {
            // Any non-flowing tick breaks the streak, so HEALTHY_WINDOW_MS must start over from
            // zero.
            val broken = if (state.healthySinceMs == null) state else state.copy(healthySinceMs = null)
            return broken to false
        }
        val since = state.healthySinceMs ?: nowMs
        // A healthy tick ends the episode and re-arms the keyframe, but attempts stay. A quick
        // relapse keeps escalating instead of starting at 15 s again.
        val episodeEnded = state.copy(keyframeRequested = false, inEpisode = false, healthySinceMs = since)
        // Healing applies only when there is something to reset. For example, flowing since 100
        // 000 and now 160 000 resets attempts, gate and give-up.
        val healed = if (nowMs - since >= HEALTHY_WINDOW_MS && (state.attempts > 0 || state.gaveUp)) {
            episodeEnded.copy(attempts = 0, nextActionMs = 0L, gaveUp = false)
        } else episodeEnded
        // Reports the pre-tick inEpisode, so it is true only on the first flowing tick after an
        // action.
        return healed to state.inEpisode
    }

    /**
     * What a side's freeze looks like this tick, and what would make it act.
     *
     *  - [msWithoutFrame]: how long the side has gone without a frame.
     *  - [immediate]: act without waiting for [restartLimitMs].
     *  - [keyframeStep]: does the episode start with a keyframe before restarting. The
     *    AA side's has no keyframe: restarting IS the move.
     */
    private data class Freeze(
        val msWithoutFrame: Long,
        val restartLimitMs: Long,
        val immediate: Boolean,
        val description: String,
        val keyframeStep: Boolean = true,
    )
}
