package br.com.albeto.turnbyturn.render

/** One colour in limited-range YCbCr (Y 16..235, U/V 16..240). */
data class Yuv(val y: Int, val u: Int, val v: Int) {
    companion object {
        /**
         * BT.601 limited range, the same integer formula as `instrument.ArgbToI420`, so a
         * turn card and an instrument frame give the same bytes for the same colour.
         */
        fun fromRgb(r: Int, g: Int, b: Int): Yuv = Yuv(
            ((66 * r + 129 * g + 25 * b + 128) shr 8) + 16,
            128 + ((-38 * r - 74 * g + 112 * b + 128) shr 8),
            128 + ((112 * r - 94 * g - 18 * b + 128) shr 8),
        )
    }
}
