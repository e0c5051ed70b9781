/*
 * Builds leddmx-01 frames by forwarding color, brightness, power, music and effect requests to
 * LeddmxABuilder, so those bytes match leddmx-a exactly. The three custom-effect methods return
 * null rather than a frame.
 */
package br.com.albeto.accessory

/** leddmx-01: uses the leddmx-a frames, but has no custom effect commands. */
object Leddmx01Builder : LedFrameBuilder {
    /**
     * Points at the LeddmxABuilder singleton, so any change to its frames or to Dmx7bFrames also
     * changes what this device sends.
     */
    private val delegate = LeddmxABuilder

    override fun color(r: Int, g: Int, b: Int) = delegate.color(r, g, b)
    override fun brightness(pct: Int) = delegate.brightness(pct)
    override fun power(on: Boolean) = delegate.power(on)

    override fun musicStyle(style: Int) = delegate.musicStyle(style)
    override fun musicLevel(level: Int) = delegate.musicLevel(level)
    override fun musicSensitivity(value: Int) = delegate.musicSensitivity(value)
    override fun musicPalette(index: Int, r: Int, g: Int, b: Int, total: Int) =
        delegate.musicPalette(index, r, g, b, total)
    override fun effect(mode: Int) = delegate.effect(mode)
    override fun effectSpeed(speed: Int) = delegate.effectSpeed(speed)
    override fun effectDirection(direction: Int) = delegate.effectDirection(direction)
    override fun effectPaused(paused: Boolean) = delegate.effectPaused(paused)

    override fun customEffect(kind: Int) = null
    override fun customPalette(slot: Int, r: Int, g: Int, b: Int, total: Int) = null
    override fun customCycle() = null
}
