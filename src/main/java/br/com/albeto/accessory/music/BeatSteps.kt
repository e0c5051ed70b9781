package br.com.albeto.accessory.music

/**
 * Beat-step strategies: the light's own effect clock does the dancing, and
 * the beat only *nudges* it — by reversing direction or pulsing the pause
 * gate. [Step.DIRECTION] flips the effect's direction on each beat
 * (rest = the saved direction); [Step.GATE] runs on a beat, pauses once
 * [RUN_MS] has passed and resumes after [FREE_RUN_MS] without beats
 * (rest = running). [rest] restores the saved effect state.
 */
class BeatSteps(
    private val step: Step,
    base: EffectBase,
) : EffectFollowStrategy {

    enum class Step { DIRECTION, GATE }

    override val follow = EffectFollow.BEAT
    /**
     * Clamped to 0..1 so that 1 - direction always toggles between 0 and 1.
     */
    private val restDirection = base.direction.coerceIn(0, 1)
    private var direction = restDirection
    private var frozen = false
    private var lastBeatAt: Long? = null

    override fun onMusic(levelPct: Int, beat: Boolean, nowMs: Long): EffectWrite? {
        val last = lastBeatAt
        return when (step) {
            Step.DIRECTION -> {
                // A beat within MIN_FLIP_GAP_MS of the last flip is ignored and does not move
                // lastBeatAt.
                if (beat && (last == null || nowMs - last >= MIN_FLIP_GAP_MS)) {
                    lastBeatAt = nowMs
                    direction = 1 - direction
                    EffectWrite.Direction(direction)
                } else {
                    null
                }
            }
            Step.GATE -> {
                if (beat && (last == null || nowMs - last >= MIN_BEAT_GAP_MS)) {
                    lastBeatAt = nowMs
                    frozen = false
                    EffectWrite.Paused(false)
                } else if (last != null) {
                    when {
                        frozen && nowMs - last >= FREE_RUN_MS -> {
                            frozen = false
                            EffectWrite.Paused(false)
                        }
                        // If no frame lands inside the window before FREE_RUN_MS, the light is
                        // never paused and nothing is sent.
                        !frozen && nowMs - last in RUN_MS until FREE_RUN_MS -> {
                            frozen = true
                            EffectWrite.Paused(true)
                        }
                        else -> null
                    }
                } else {
                    // No writes are sent before the first beat, so the light keeps its own clock.
                    null
                }
            }
        }
    }

    override fun rest(): EffectWrite = when (step) {
        Step.DIRECTION -> EffectWrite.Direction(restDirection)
        Step.GATE -> EffectWrite.Paused(false)
    }

    companion object {
        /** Quiet time before the GATE resumes the light's own clock. */
        const val FREE_RUN_MS = 1_500L

        /** Minimum gap between beats that the GATE reacts to. */
        const val MIN_BEAT_GAP_MS = 250L

        /** Minimum gap between direction flips. */
        const val MIN_FLIP_GAP_MS = 400L

        /** How long the GATE lets the light run after a beat before pausing it. */
        const val RUN_MS = 180L
    }
}
