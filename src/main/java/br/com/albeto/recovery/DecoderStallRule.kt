package br.com.albeto.recovery

/** Decides whether a decoder stall should restart the pipeline. */
object DecoderStallRule {

    /** Milliseconds without output to consider the pipeline stalled. */
    const val STALL_MS = 3_000L

    /** Input younger than this many milliseconds counts as fresh. */
    const val INPUT_FRESH_MS: Long = 1_000L

    /** Log line when the verdict is SUPPRESSED. */
    const val LOG_SUPPRESSED = "Decoder stall ignored while the bike is gone — no restart until it comes back"

    /**
     * [msWithoutOutput] is how long since any output came out of the decoder,
     * [msSinceInput] is how long since the last input arrived.
     *
     * RESTART: stall with fresh input. SUPPRESSED: the same, but the bike is
     * gone. NONE: no stall, or the input is not fresh.
     */
    fun evaluate(msWithoutOutput: Long, msSinceInput: Long, bikeGone: Boolean): StallVerdict = when {
        // Both bounds are strict: exactly 3000 ms without output is no stall, and input exactly
        // 1000 ms old is not fresh. With 3001 ms silent and input 200 ms old, the verdict is
        // RESTART.
        msWithoutOutput <= STALL_MS || msSinceInput >= INPUT_FRESH_MS -> StallVerdict.NONE
        bikeGone -> StallVerdict.SUPPRESSED
        else -> StallVerdict.RESTART
    }
}
