package br.com.albeto.accessory

/** ledstage-01: own color frame (0x7E..0xEF); brightness and power come from LedbleBuilder. */
object LedstageBuilder : LedFrameBuilder {

    override fun color(r: Int, g: Int, b: Int) = LedBytes.frame(0x7E, 0xFF, 0x05, 0x03, LedBytes.channel(r), LedBytes.channel(g), LedBytes.channel(b), 0x00, 0xEF)

    /**
     * Brightness and power follow LedbleBuilder's frame layout, not the 0x7E..0xEF frame used for
     * color.
     */
    override fun brightness(pct: Int) = LedbleBuilder.brightness(pct)

    override fun power(on: Boolean) = LedbleBuilder.power(on)
}
