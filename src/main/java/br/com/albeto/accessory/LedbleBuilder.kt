/*
 * Builds Ledble colour, brightness and power frames laid out like Ledble02's, differing only in
 * the value before 0xEF and, for power, the one after the on flag, which are 0xFF here.
 */
package br.com.albeto.accessory

/** Ledble family: its own colour, brightness and power frames. */
object LedbleBuilder : LedFrameBuilder {
    override fun color(r: Int, g: Int, b: Int): ByteArray =
        LedBytes.frame(
            0x7E, 0xFF,
            0x05, 0x03, LedBytes.channel(r), LedBytes.channel(g), LedBytes.channel(b), 0xFF,
            0xEF
        )

    /**
     * The 0x00 after the percentage matches Ledble02; only the slot before 0xEF differs.
     */
    override fun brightness(pct: Int): ByteArray =
        LedBytes.frame(0x7E, 0xFF, 0x01, LedBytes.pct(pct), 0x00, 0xFF, 0xFF, 0xFF, 0xEF)

    override fun power(on: Boolean): ByteArray =
        LedBytes.frame(0x7E, 0xFF, 0x04, if (on) 0x01 else 0x00, 0xFF, 0xFF, 0xFF, 0xFF, 0xEF)
}
