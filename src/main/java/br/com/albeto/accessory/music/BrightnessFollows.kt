package br.com.albeto.accessory.music

import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Brightness-follow strategy: a smoothed [Envelope] of the source's level,
 * mapped between [FLOOR_SHARE] of the base brightness and the base itself,
 * sent as a brightness-only write.
 *
 * Writes are throttled to at most one per 90 ms and only sent when the
 * percentage moved at least 2 points.
 */
class BrightnessFollows(base: Int) : EffectFollowStrategy {

    override val follow = EffectFollow.BRIGHTNESS
    private val top = base.coerceIn(0, 100)
    /**
     * Base 100 gives a floor of 25, base 20 gives 8 (MIN_PCT), and base 5 gives 5 (capped at top).
     */
    private val floor = minOf(top, maxOf(MIN_PCT, (top * FLOOR_SHARE).roundToInt()))
    private val envelope = Envelope(30.0, 220.0)
    private var lastAt: Long? = null
    private var lastPct: Int? = null

    override fun onMusic(levelPct: Int, beat: Boolean, nowMs: Long): EffectWrite? {
        // The envelope is fed every frame, including throttled ones, so its smoothing follows real
        // time.
        val level = envelope.follow(levelPct.coerceIn(0, 100) / 100.0, nowMs)
        // With base 100 and level 0.5, 25 + 75 × 0.5 = 62.5, which rounds to 63.
        val toSend = (floor + (top - floor) * level).roundToInt()
        val last = lastAt
        // The first call always sends, because lastAt starts null.
        if (last != null && nowMs - last < MIN_GAP_MS) return null
        val sent = lastPct
        if (sent != null && abs(toSend - sent) < MIN_STEP) return null
        lastAt = nowMs
        lastPct = toSend
        return EffectWrite.Brightness(toSend)
    }

    override fun rest(): EffectWrite = EffectWrite.Brightness(top)

    companion object {
        const val MIN_GAP_MS = 90L
        const val MIN_STEP = 2

        /** Floor of the pulse as a share of base brightness (at least [MIN_PCT]). */
        const val FLOOR_SHARE = 0.25

        /** Never dim lower than this percent, unless the base itself is lower. */
        const val MIN_PCT = 8
    }
}
