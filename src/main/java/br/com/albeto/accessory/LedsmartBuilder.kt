package br.com.albeto.accessory

/** ledsmart-01: cor, brilho e liga/desliga em frames 0x7D..0xDF; o resto usa os padrões da interface. */
object LedsmartBuilder : LedFrameBuilder {

    /**
     * The channels fill the fifth to seventh bytes; the second byte 0x02 is shared with
     * brightness, and the third byte tells them apart.
     */
    override fun color(r: Int, g: Int, b: Int) = LedBytes.frame(0x7D, 0x02, 0x01, 0xFF, LedBytes.channel(r), LedBytes.channel(g), LedBytes.channel(b), 0xFF, 0xDF)

    override fun brightness(pct: Int) = LedBytes.frame(0x7D, 0x02, 0x02, LedBytes.pct(pct), 0xFF, 0xFF, 0xFF, 0xFF, 0xDF)

    override fun power(on: Boolean) = LedBytes.frame(0x7D, 0x01, 0x01, if (on) 1 else 0, 0xFF, 0xFF, 0xFF, 0xFF, 0xDF)
}
