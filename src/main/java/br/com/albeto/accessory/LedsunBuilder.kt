package br.com.albeto.accessory

/** ledsun-01: only brightness and power (frames 0x7A..0xAF); color is not supported. */
object LedsunBuilder : LedFrameBuilder {

    override fun brightness(pct: Int) = LedBytes.frame(0x7A, 0x02, LedBytes.pct(pct), 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xAF)

    override fun power(on: Boolean) = LedBytes.frame(0x7A, 0x01, if (on) 1 else 0, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xAF)

    /**
     * Null marks color as unsupported; the layout matches ledlike, but with 0x7A..0xAF framing.
     */
    override fun color(r: Int, g: Int, b: Int): ByteArray? = null
}
