/*
 * Builds Ledcar01 frames: colour is built here as a nine-value frame opening 0x7B and closing
 * 0xBF, while brightness, power, music, effect and Custom-effect frames come from Dmx7bFrames. A
 * change to that shared grammar therefore changes every Ledcar01 frame except colour and pause.
 */
package br.com.albeto.accessory

/**
 * Ledcar01 family: colour uses its own 0x7B frame with cmd 0x07; everything else is the
 * shared Dmx7bFrames grammar.
 */
object Ledcar01Builder : LedFrameBuilder {
    /**
     * r, g and b go at positions four to six; brightness travels in its own Dmx7bFrames frame.
     */
    override fun color(r: Int, g: Int, b: Int): ByteArray =
        LedBytes.frame(0x7B, 0x00, 0x07, LedBytes.channel(r), LedBytes.channel(g), LedBytes.channel(b),
            0x00, 0xFF, 0xBF)

    override fun brightness(pct: Int): ByteArray = Dmx7bFrames.brightness(pct)
    override fun power(on: Boolean): ByteArray = Dmx7bFrames.power(on)
    override fun musicStyle(style: Int): ByteArray = Dmx7bFrames.style(style)
    override fun musicLevel(level: Int): ByteArray = Dmx7bFrames.level(level)
    override fun musicSensitivity(value: Int): ByteArray = Dmx7bFrames.sensitivity(value)
    override fun musicPalette(index: Int, r: Int, g: Int, b: Int, total: Int): ByteArray =
        Dmx7bFrames.palette(index, r, g, b, total)
    override fun effect(mode: Int): ByteArray = Dmx7bFrames.effect(mode)
    override fun effectSpeed(speed: Int): ByteArray = Dmx7bFrames.effectSpeed(speed)
    override fun effectDirection(direction: Int): ByteArray = Dmx7bFrames.effectDirection(direction)
    /**
     * The only delegated call returning nullable, so callers must handle a null kind from
     * Dmx7bFrames.
     */
    override fun customEffect(kind: Int): ByteArray? = Dmx7bFrames.customEffect(kind)
    override fun customPalette(slot: Int, r: Int, g: Int, b: Int, total: Int): ByteArray =
        Dmx7bFrames.customPalette(slot, r, g, b, total)
    override fun customCycle(): ByteArray = Dmx7bFrames.customCycle()
    /**
     * Calls the LedFrameBuilder default explicitly, so pausing does not come from Dmx7bFrames.
     */
    override fun effectPaused(paused: Boolean): ByteArray? = super.effectPaused(paused)
}
