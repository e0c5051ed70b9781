package br.com.albeto.accessory

/** led-car-02: cor, brilho e liga/desliga em frames 0x7B..0xBF; o resto usa os padrões da interface. */
object Ledcar02Builder : LedFrameBuilder {

    /**
     * 123 is the same 0x7B start byte used by the leddmx builders, but here the color is not
     * normalized first.
     */
    override fun color(r: Int, g: Int, b: Int) = LedBytes.frame(
        123, 0x07, LedBytes.channel(r), LedBytes.channel(g), LedBytes.channel(b),
        0x00, 0xFF, 0x00, 0xBF,
    )

    override fun brightness(pct: Int) = LedBytes.frame(
        123, 0x01, LedBytes.pct(pct), 0x00, 0xFF, 0xFF, 0xFF, 0x00, 0xBF,
    )

    override fun power(on: Boolean) = LedBytes.frame(
        123, 0x04, if (on) 0x01 else 0x00, 0xFF, 0xFF, 0xFF, 0xFF, 0x00, 0xBF,
    )
}
