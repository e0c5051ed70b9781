package br.com.albeto.accessory.music

/**
 * The things that follow the music, abstracted so the dispatching
 * controller stays mode-agnostic. [EffectBase] is the rest state and the
 * upper end of each follow's range.
 */
interface EffectFollowStrategy {
    /** The resolved mode this strategy implements. */
    val follow: EffectFollow

    /**
     * Renders one music frame's write, or null while the change is inside
     * this strategy's throttle/hysteresis threshold ([levelPct] is the
     * 0..100 source level). Beat-capable strategies react to [beat];
     * a strategy that doesn't, ignores it.
     */
    fun onMusic(levelPct: Int, beat: Boolean, nowMs: Long): EffectWrite?

    /**
     * The write that returns the effect to its resting state — the saved
     * [EffectBase] translated to this mode's fields.
     */
    fun rest(): EffectWrite
}
