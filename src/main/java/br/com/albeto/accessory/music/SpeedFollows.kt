package br.com.albeto.accessory.music

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * [EffectFollow.SPEED]: the envelope of the music level sets the speed between half and double
 * the base speed.
 *
 * 400 ms rise / 900 ms decay envelope, with a 3-step + 500 ms hysteresis: smaller or more
 * frequent changes are skipped.
 */
class SpeedFollows(base: Int) : EffectFollowStrategy {
    override val follow: EffectFollow = EffectFollow.SPEED

    private val normal = base.coerceIn(MIN_SPEED, MAX_SPEED)
    /**
     * E.g. base 60 gives slow 30 and fast 100 (capped); base 1 gives slow 1, since 1 / 2 rounds to
     * 0.
     */
    private val slow = max(MIN_SPEED, normal / 2)
    private val fast = min(MAX_SPEED, normal * 2)

    private val energy = Envelope(400.0, 900.0)
    private var lastSpeed: Int? = null
    private var lastAt: Long? = null

    override fun onMusic(levelPct: Int, beat: Boolean, nowMs: Long): EffectWrite? {
        // The envelope is fed on every call, even when the write below is skipped, so it keeps
        // tracking the level.
        val smooth = energy.follow(levelPct.coerceIn(0, 100) / 100.0, nowMs)
        // Linear between slow and fast, e.g. smooth 0.5 with slow 30 and fast 100 gives 65.
        val target = (slow + (fast - slow) * smooth).roundToInt()
        val last = lastAt
        if (last != null && nowMs - last < MIN_GAP_MS) return null
        val wrote = lastSpeed
        if (wrote != null && abs(target - wrote) < MIN_STEP) return null
        // Updated only when a write is returned, so the step check compares against the last speed
        // actually sent.
        lastAt = nowMs
        lastSpeed = target
        return EffectWrite.Speed(target)
    }

    override fun rest(): EffectWrite = EffectWrite.Speed(normal)

    companion object {
        const val MIN_SPEED = 1
        const val MAX_SPEED = 100

        /** Smallest speed change worth a rewrite. */
        const val MIN_STEP = 3

        /** Minimum pause between rewrites while the music plays. */
        const val MIN_GAP_MS = 500L
    }
}
