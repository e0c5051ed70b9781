package br.com.albeto.accessory.music

import br.com.albeto.accessory.LightCapabilities

/**
 * Resolves a requested follow mode to the one that this device can actually
 * perform, plus the [EffectFollowStrategy] that does it. Downgrades are
 * quiet — speed and beat fall back to brightness. Pure.
 */
object EffectFollowPlan {

    /** Whether the light exposes named effects at all. */
    @JvmStatic
    fun supports(capabilities: LightCapabilities): Boolean = capabilities.namedEffects

    /**
     * The mode that will actually run. Beat requires a [beatStep]; firmware
     * without effect speed falls back to brightness.
     */
    @JvmStatic
    fun resolve(requested: EffectFollow, capabilities: LightCapabilities, custom: Boolean): EffectFollow {
        return when (requested) {
            EffectFollow.BRIGHTNESS -> EffectFollow.BRIGHTNESS
            // Speed needs firmware effect speed; otherwise it quietly becomes brightness.
            EffectFollow.SPEED -> if (capabilities.effectSpeed) EffectFollow.SPEED else EffectFollow.BRIGHTNESS
            // BEAT survives only if some beat step is available for these capabilities.
            EffectFollow.BEAT -> if (beatStep(capabilities, custom) != null) EffectFollow.BEAT else EffectFollow.BRIGHTNESS
        }
    }

    /** Which beat step [capabilities] supports, preferring direction. */
    @JvmStatic
    fun beatStep(capabilities: LightCapabilities, custom: Boolean): BeatSteps.Step? = when {
        // DIRECTION wins when both are possible; it needs a custom effect and customDirection.
        custom && capabilities.customDirection -> BeatSteps.Step.DIRECTION
        capabilities.pause -> BeatSteps.Step.GATE
        else -> null
    }

    /** The strategy for a resolved mode around the session's saved [base]. */
    @JvmStatic
    fun strategyFor(requested: EffectFollow, capabilities: LightCapabilities, base: EffectBase): EffectFollowStrategy {
        // The mode is resolved here, so an unsupported request gets the brightness strategy.
        return when (resolve(requested, capabilities, base.custom)) {
            EffectFollow.BRIGHTNESS -> BrightnessFollows(base.brightness)
            EffectFollow.SPEED -> SpeedFollows(base.speed)
            // The GATE fallback only satisfies nullability, because resolve already chose BEAT
            // from the same capabilities and custom flag.
            EffectFollow.BEAT -> BeatSteps(
                beatStep(capabilities, base.custom) ?: BeatSteps.Step.GATE,
                base,
            )
        }
    }
}
