/*
 * Builds leddmx-b02 frames by forwarding to LeddmxBBuilder, except musicLevel, which takes the
 * Dmx7bFrames level frame that leddmx-a also uses. LeddmxBBuilder overrides only color,
 * brightness, power, musicStyle and musicLevel, so the other forwarded calls resolve to the
 * LedFrameBuilder implementations it inherits.
 */
package br.com.albeto.accessory

/** leddmx-b02: frames de leddmx-b, exceto musicLevel, que vem de Dmx7bFrames. */
object LeddmxB02Builder : LedFrameBuilder {
    private val delegate = LeddmxBBuilder

    /**
     * Bypasses LeddmxBBuilder's own level frame, which puts the percentage in the fifth byte.
     */
    override fun musicLevel(level: Int) = Dmx7bFrames.level(level)
    override fun color(r: Int, g: Int, b: Int) = delegate.color(r, g, b)
    override fun brightness(pct: Int) = delegate.brightness(pct)
    override fun power(on: Boolean) = delegate.power(on)

    override fun musicStyle(style: Int) = delegate.musicStyle(style)
    override fun musicSensitivity(value: Int) = delegate.musicSensitivity(value)
    override fun musicPalette(index: Int, r: Int, g: Int, b: Int, total: Int) =
        delegate.musicPalette(index, r, g, b, total)
    override fun effect(mode: Int) = delegate.effect(mode)
    override fun effectSpeed(speed: Int) = delegate.effectSpeed(speed)
    override fun effectDirection(direction: Int) = delegate.effectDirection(direction)
    override fun effectPaused(paused: Boolean) = delegate.effectPaused(paused)
    override fun customEffect(kind: Int) = delegate.customEffect(kind)
    override fun customPalette(slot: Int, r: Int, g: Int, b: Int, total: Int) =
        delegate.customPalette(slot, r, g, b, total)
    override fun customCycle() = delegate.customCycle()
}
