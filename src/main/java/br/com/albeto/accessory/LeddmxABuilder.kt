/*
 * Builds leddmx-a frames: color is assembled here after normalizeToFull rescales the three
 * channels, and every other command is passed straight to Dmx7bFrames. Leddmx01Builder forwards to
 * this object, so changes here reach leddmx-01 too.
 */
package br.com.albeto.accessory

/**
 * leddmx-a: cor própria (normalizada para a escala cheia); todos os outros comandos vêm de Dmx7bFrames.
 */
object LeddmxABuilder : LedFrameBuilder {

    override fun color(r: Int, g: Int, b: Int): ByteArray {
        val (nr, ng, nb) = LedBytes.normalizeToFull(r, g, b)
        // The frame runs from 0x7B to 0xBF with 0xFF second and 0x07 third, whereas LeddmxBBuilder
        // puts 0x07 in the second byte.
        return LedBytes.frame(0x7B, 0xFF, 0x07, nr, ng, nb, 0x00, 0xFF, 0xBF)
    }

    override fun brightness(pct: Int) = Dmx7bFrames.brightness(pct)
    override fun power(on: Boolean) = Dmx7bFrames.power(on)

    /**
     * Music and effect commands get no device-specific bytes here; Dmx7bFrames alone decides their
     * layout and value limits.
     */
    override fun musicStyle(style: Int) = Dmx7bFrames.style(style)
    override fun musicLevel(level: Int) = Dmx7bFrames.level(level)
    override fun musicSensitivity(value: Int) = Dmx7bFrames.sensitivity(value)
    override fun musicPalette(index: Int, r: Int, g: Int, b: Int, total: Int) =
        Dmx7bFrames.palette(index, r, g, b, total)
    override fun effect(mode: Int) = Dmx7bFrames.effect(mode)
    override fun effectSpeed(speed: Int) = Dmx7bFrames.effectSpeed(speed)
    override fun effectDirection(direction: Int) = Dmx7bFrames.effectDirection(direction)
    override fun effectPaused(paused: Boolean) = Dmx7bFrames.effectPaused(paused)
    override fun customEffect(kind: Int) = Dmx7bFrames.customEffect(kind)
    override fun customPalette(slot: Int, r: Int, g: Int, b: Int, total: Int) =
        Dmx7bFrames.customPalette(slot, r, g, b, total)
    override fun customCycle() = Dmx7bFrames.customCycle()
}
