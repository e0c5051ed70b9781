package br.com.albeto.accessory

/** ledlike-01: só brilho e liga/desliga (frames 0x70..0x0F); cor não suportada. */
object LedlikeBuilder : LedFrameBuilder {

    override fun brightness(pct: Int) = LedBytes.frame(0x70, 0x02, LedBytes.pct(pct), 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0x0F)

    override fun power(on: Boolean) = LedBytes.frame(0x70, 0x01, if (on) 1 else 0, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0x0F)

    /**
     * Null marks color as unsupported for this model, so callers must handle a missing frame.
     */
    override fun color(r: Int, g: Int, b: Int): ByteArray? = null
}
