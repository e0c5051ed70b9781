package br.com.albeto.recovery

/**
 * Test mode that fakes a freeze on one side. Flag `simulate-freeze.flag`
 * with "bike" or "aa".
 *
 * It ends on whichever comes first:
 *
 * - The decision for [side] is RESTART_AA, RESTART_BIKE or GIVE_UP.
 * - [MAX_DURATION_MS] has passed since [startMs].
 *
 * @param side which suspect to fake; the other one keeps the real values.
 * @param startMs when the simulation started (nowMs of the signals read).
 */
data class FreezeSimulation(
    val side: Side,
    val startMs: Long,
) {

    /**
     * [s] with [side] forced into a frozen state, using the time elapsed
     * since [startMs]. The other side keeps its real values.
     */
    fun applyTo(s: Signals): Signals {
        // Uptime starts at 0 and grows each cycle, so the faked side stays up with no frame for
        // longer and longer (AA with recent input). The floor keeps it non-negative if nowMs is
        // earlier than startMs.
        val uptime = (s.nowMs - startMs).coerceAtLeast(0)
        return when (side) {
            Side.AA -> s.copy(aaSessionAlive = true, aaHasDecoded = true, msWithoutAaInput = 0L, msWithoutAaFrame = uptime)
            Side.BIKE -> s.copy(
                bikeWifi = true,
                bikeConnected = true,
                bikeReconnecting = false,
                bikeGaveUp = false,
                msWithoutBikeFrame = uptime,
            )
        }
    }

    /**
     * Whether the simulation should end this cycle: out of time, or the
     * decision is a restart or give-up for [side].
     */
    fun finished(d: Decision, nowMs: Long): Boolean {
        // The time cap is checked first, so the simulation ends even while decisions concern the
        // other side. With startMs 10_000, it ends at nowMs 130_000.
        if (nowMs - startMs >= MAX_DURATION_MS) return true
        // A restart of the other, real side does not end the simulation.
        if (d.side != side) return false
        return d.action == Action.RESTART_AA || d.action == Action.RESTART_BIKE || d.action == Action.GIVE_UP
    }

    companion object {
        /** Cap: at the end of this time the simulation ends on its own. */
        const val MAX_DURATION_MS = 120_000L

        /**
         * Trimmed and case-folded, so " Bike\n" gives BIKE.
         */
        fun sideFromText(text: String): Side? = when (text.trim().lowercase()) {
            "aa" -> Side.AA
            "bike" -> Side.BIKE
            else -> null
        }
    }
}
