package br.com.albeto.accessory.music

import kotlin.ranges.coerceAtMost

/**
 * The audio-to-light delay compensation: how much the light is held back from the audio it
 * follows, to undo the audible latency of the output the music is heard through.
 *
 * It is a single rider-facing value in whole milliseconds, 0 ms by default.
 */
object OutputDelay {
    /** The default compensation (no added delay) until the rider sets one. */
    const val DEFAULT_MS: Int = 0

    /** The largest compensation the rider may set: one second. */
    const val MAX_MS: Int = 1000

    /**
     * The effective compensation for what the rider set: a missing (null) or negative value
     * resolves to [DEFAULT_MS], and anything above [MAX_MS] is capped to it.
     */
    @JvmStatic
    fun resolveMs(requestedMs: Int?): Int =
        requestedMs?.takeIf { it >= 0 }?.coerceAtMost(MAX_MS) ?: DEFAULT_MS
}
