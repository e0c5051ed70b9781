package br.com.albeto.accessory

/**
 * leddmx-b: cor, brilho, liga/desliga, estilo e nível de música em frames 0x7B..0xBF;
 * os demais comandos usam os padrões da interface.
 */
object LeddmxBBuilder : LedFrameBuilder {

    override fun color(r: Int, g: Int, b: Int): ByteArray {
        // Color is normalized to full scale, while brightness is sent separately as a percentage.
        val (nr, ng, nb) = LedBytes.normalizeToFull(r, g, b)
        return LedBytes.frame(0x7B, 0x07, nr, ng, nb, 0x00, 0xFF, 0xFF, 0xBF)
    }

    override fun brightness(pct: Int) = LedBytes.frame(
        0x7B, 0x01, LedBytes.pct(pct), 0x00, 0xFF, 0xFF, 0xFF, 0xFF, 0xBF,
    )

    override fun power(on: Boolean) = LedBytes.frame(
        0x7B, 0x04, if (on) 0x01 else 0x00, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xBF,
    )

    // Style limited to 0..4.
    override fun musicStyle(style: Int) = LedBytes.frame(
        0x7B, 0x16, 0x01, LedBytes.clamp(style, 0, 4), 0xFF, 0xFF, 0xFF, 0xFF, 0xBF,
    )

    /**
     * The level sits in the fifth byte, after 0xFF 0x01 0xFF, followed by a fixed 0x01.
     */
    override fun musicLevel(level: Int) = LedBytes.frame(
        0x7B, 0xFF, 0x01, 0xFF, LedBytes.pct(level), 0x01, 0xFF, 0xFF, 0xBF,
    )
}
