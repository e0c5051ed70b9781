package br.com.albeto.accessory

private const val RGB_OUTPUT = 0

private const val SG = 0

/**
 * Builds the raw command frames for one LED controller family. Power and
 * brightness are required; colour and the other frames return null when the family doesn't
 * support them.
 */
interface LedFrameBuilder {
    fun color(r: Int, g: Int, b: Int): ByteArray?
    fun brightness(pct: Int): ByteArray
    fun power(on: Boolean): ByteArray

    fun musicStyle(style: Int): ByteArray? = null
    fun musicLevel(level: Int): ByteArray? = null

    /** `value` 0..100. Null when unsupported. */
    fun musicSensitivity(value: Int): ByteArray? = null

    /** Colour slot [index] of [total]. Null when unsupported. */
    fun musicPalette(index: Int, r: Int, g: Int, b: Int, total: Int): ByteArray? = null

    /** `mode` 0x01..0xD2, or [LedBytes.EFFECT_AUTO] for automatic cycling. Null when unsupported. */
    fun effect(mode: Int): ByteArray? = null

    fun effectSpeed(speed: Int): ByteArray? = null

    fun effectDirection(direction: Int): ByteArray? = null

    fun effectPaused(paused: Boolean): ByteArray? = null

    fun customEffect(kind: Int): ByteArray? = null

    fun customPalette(slot: Int, r: Int, g: Int, b: Int, total: Int): ByteArray? = null

    fun customCycle(): ByteArray? = null
}
