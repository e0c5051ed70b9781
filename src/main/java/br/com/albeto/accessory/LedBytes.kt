package br.com.albeto.accessory

/** Shared byte-level helpers for the LED frame builders. */
internal object LedBytes {
    /** In-band effect code for "automatic cycle". Effect frames otherwise take 0x01..0xD2. */
    const val EFFECT_AUTO = 0xFF

    fun channel(v: Int): Int = v.coerceIn(0, 255)
    fun pct(v: Int): Int = v.coerceIn(0, 100)

    /**
     * Scales [r],[g],[b] up so the brightest channel reaches 255, preserving hue
     * (rounded to nearest). Black and already-full colours pass through unchanged.
     */
    fun normalizeToFull(r: Int, g: Int, b: Int): Triple<Int, Int, Int> {
        val cr = channel(r); val cg = channel(g); val cb = channel(b)
        val maxC = maxOf(cr, cg, cb)
        // A zero max would divide by zero. A max of 255 would scale by exactly 1.
        if (maxC == 0 || maxC == 255) return Triple(cr, cg, cb)
        val half = maxC / 2
        // Adding half rounds to nearest. For (100, 50, 0) the max is 100, so 50 becomes (12750 +
        // 50) / 100 = 128 and 100 becomes 255.
        fun s(c: Int) = (c * 255 + half) / maxC
        return Triple(s(cr), s(cg), s(cb))
    }

    /**
     * toByte keeps the low 8 bits, so 0xBF becomes a negative Kotlin byte but goes out as the same
     * bit pattern.
     */
    fun frame(
        b0: Int, b1: Int, b2: Int, b3: Int,
        b4: Int, b5: Int, b6: Int, b7: Int, b8: Int
    ): ByteArray = byteArrayOf(
        b0.toByte(), b1.toByte(), b2.toByte(), b3.toByte(), b4.toByte(),
        b5.toByte(), b6.toByte(), b7.toByte(), b8.toByte()
    )

    fun clamp(v: Int, min: Int, max: Int): Int = when {
        v < min -> min
        v > max -> max
        else -> v
    }
}
