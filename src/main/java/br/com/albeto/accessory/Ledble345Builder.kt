/*
 * Builds Ledble345 colour, brightness and power frames of nine values each, closing 0xEF and
 * padded with 0xFF; unlike Ledble and Ledble02 there is no 0xFF second value.
 */
package br.com.albeto.accessory

/** Ledble345 family: the command byte follows the 0x7E lead byte directly. */
object Ledble345Builder : LedFrameBuilder {
    /**
     * Here r, g and b sit at positions three to five.
     */
    override fun color(r: Int, g: Int, b: Int): ByteArray =
        LedBytes.frame(0x7E, 0x05, LedBytes.channel(r), LedBytes.channel(g),
            LedBytes.channel(b), 0x00, 0xFF, 0xFF, 0xEF)

    override fun brightness(pct: Int): ByteArray =
        LedBytes.frame(0x7E, 0x01, LedBytes.pct(pct), 0x00, 0xFF, 0xFF, 0xFF, 0xFF, 0xEF)

    override fun power(on: Boolean): ByteArray =
        LedBytes.frame(0x7E, 0x04, if (on) 0x01 else 0x00, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xEF)
}
