/*
 * Builds Ledble02 colour, brightness and power frames as nine values each, opening 0x7E, 0xFF and
 * closing 0xEF; other LedFrameBuilder calls fall to the interface defaults.
 */
package br.com.albeto.accessory

/** Ledble02 family: its own colour, brightness and power frames. */
object Ledble02Builder : LedFrameBuilder {
    /**
     * r, g and b take positions five to seven, after 0x05, 0x03.
     */
    override fun color(r: Int, g: Int, b: Int): ByteArray =
        LedBytes.frame(
            0x7E, 0xFF,
            0x05, 0x03, LedBytes.channel(r), LedBytes.channel(g), LedBytes.channel(b), 0x00,
            0xEF
        )

    override fun brightness(pct: Int): ByteArray =
        LedBytes.frame(0x7E, 0xFF, 0x01, LedBytes.pct(pct), 0x00, 0xFF, 0xFF, 0x00, 0xEF)

    override fun power(on: Boolean): ByteArray =
        LedBytes.frame(0x7E, 0xFF, 0x04, if (on) 0x01 else 0x00, 0x00, 0xFF, 0xFF, 0x00, 0xEF)
}
