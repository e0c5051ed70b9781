package br.com.albeto.accessory

/**
 * LED frame builders. Every builder takes the [family] and delegates to that family's
 * builder, so it emits only the grammar that family speaks — see LedFamily.
 */
object LedFrames {

    /** Set a family to one [r],[g],[b]. */
    @JvmStatic
    fun color(family: LedFamily, r: Int, g: Int, b: Int): ByteArray? = family.builder.color(r, g, b)

    /** Set the family's brightness to [pct]. */
    @JvmStatic
    fun brightness(family: LedFamily, pct: Int): ByteArray = family.builder.brightness(pct)

    /** Power the family's strip on or off. */
    @JvmStatic
    fun power(family: LedFamily, on: Boolean): ByteArray = family.builder.power(on)

    /** Switch a family to the numbered music mode [style]. */
    @JvmStatic
    fun musicStyle(family: LedFamily, style: Int): ByteArray? = family.builder.musicStyle(style)

    /** Set the music audio level. */
    @JvmStatic
    fun musicLevel(family: LedFamily, level: Int): ByteArray? = family.builder.musicLevel(level)

    /** Set microphone / level sensitivity. */
    @JvmStatic
    fun musicSensitivity(family: LedFamily, value: Int): ByteArray? =
        family.builder.musicSensitivity(value)

    /** Set one music-palette slot out of [total]. */
    @JvmStatic
    fun musicPalette(family: LedFamily, index: Int, r: Int, g: Int, b: Int, total: Int): ByteArray? =
        family.builder.musicPalette(index, r, g, b, total)

    /** Switch a family to the numbered on-device effect [mode]. */
    @JvmStatic
    fun effect(family: LedFamily, mode: Int): ByteArray? = family.builder.effect(mode)

    /**
     * Set the family's on-device effect speed; [speed] is passed to the family builder as given.
     */
    @JvmStatic
    fun effectSpeed(family: LedFamily, speed: Int): ByteArray? = family.builder.effectSpeed(speed)

    /**
     * Set the direction of the running effect; what each [direction] value means is up to the
     * family builder.
     */
    @JvmStatic
    fun effectDirection(family: LedFamily, direction: Int): ByteArray? =
        family.builder.effectDirection(direction)

    /**
     * Pause or resume the running effect. Ledcar01 sends this through the LedFrameBuilder default
     * rather than Dmx7bFrames.
     */
    @JvmStatic
    fun effectPaused(family: LedFamily, paused: Boolean): ByteArray? =
        family.builder.effectPaused(paused)

    /** Complete frame plan for one Custom effect, built by LedCustomEffect. */
    @JvmStatic
    fun customEffect(family: LedFamily, kind: Int, colors: IntArray, speed: Int,
                     direction: Int, cycle: Boolean): List<LedQueuedFrame>? =
        LedCustomEffect.plan(family, kind, colors, speed, direction, cycle)
}
