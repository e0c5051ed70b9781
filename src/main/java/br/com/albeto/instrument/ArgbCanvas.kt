package br.com.albeto.instrument

import br.com.albeto.turnbyturn.render.BitmapFont
import br.com.albeto.turnbyturn.render.CoverageLayer
import br.com.albeto.turnbyturn.render.Pt

/**
 * The instrument's own back buffer, in ARGB. It offers the same primitives
 * as a map canvas: fillRect, union and even-odd fills, the embedded bitmap
 * font and ° drawn from pixel squares. Polygon fills are antialiased
 * through a [CoverageLayer]; flat fills write opaque pixels directly.
 */
class ArgbCanvas(
    val width: Int,
    val height: Int,
    background: Int,
) {
    /**
     * Both sizes must be positive; width*height also sizes the pixel array and the coverage layer.
     */
    init {
        require(width > 0 && height > 0) { "bad size ${width}x$height" }
    }

    /** Pixels are ARGB ints: 0xAARRGGBB. */
    val pixels = IntArray(width * height) { opaque(background) }

    /**
     * The coverage layer has the canvas size, so its alpha index i is the same as pixels[i].
     */
    private val layer = CoverageLayer(width, height)

    fun clear(color: Int) {
        pixels.fill(opaque(color))
    }

    fun pixel(x: Int, y: Int): Int = pixels[y * width + x]

    /**
     * Clips to the canvas. A rectangle with zero or negative size, or lying fully outside, draws
     * nothing.
     */
    fun fillRect(x: Int, y: Int, w: Int, h: Int, color: Int) {
        val x0 = x.coerceAtLeast(0)
        val x1 = (x + w).coerceAtMost(width)
        val y0 = y.coerceAtLeast(0)
        val y1 = (y + h).coerceAtMost(height)
        if (x0 >= x1 || y0 >= y1) return
        val argb = opaque(color)
        for (py in y0 until y1) {
            pixels.fill(argb, py * width + x0, py * width + x1)
        }
    }

    /**
     * Fills the union of the pieces, antialiased: each piece is filled into
     * the coverage layer on its own, then composited once.
     */
    fun fillUnion(pieces: List<List<Pt>>, color: Int) {
        layer.clear()
        // Each piece is a separate fill call, so where pieces overlap they still add up, instead
        // of cancelling as contours in one even-odd call do.
        for (piece in pieces) layer.fill(listOf(piece))
        composite(color)
    }

    fun fillEvenOdd(contours: List<List<Pt>>, color: Int) {
        layer.clear()
        // All contours go in one call, so even-odd winding turns inner contours into holes.
        layer.fill(contours)
        composite(color)
    }

    private fun composite(color: Int) {
        val sr = (color shr 16) and 0xFF
        val sg = (color shr 8) and 0xFF
        val sb = color and 0xFF
        val alpha = layer.alpha
        // Only rows the layer reports are scanned. Pixels outside them keep their value.
        val rows = layer.rowRange()
        for (py in rows) {
            for (i in py * width until (py + 1) * width) {
                val coverage = alpha[i]
                if (coverage <= 0f) continue
                // Full coverage writes the color directly and skips the blend.
                if (coverage >= 1f) {
                    pixels[i] = opaque(color)
                    continue
                }
                // Here coverage is below 1, so a is 0..255. For example, coverage 0.5 gives a=128,
                // and blending 255 over 0 gives 0 + (255*128 shr 8) = 127.
                val a = (coverage * 256f).toInt()
                val dst = pixels[i]
                val dr = (dst shr 16) and 0xFF
                val dg = (dst shr 8) and 0xFF
                val db = dst and 0xFF
                val r = dr + ((sr - dr) * a shr 8)
                val g = dg + ((sg - dg) * a shr 8)
                val b = db + ((sb - db) * a shr 8)
                // The source alpha is ignored and the result is always opaque.
                pixels[i] = OPAQUE or (r shl 16) or (g shl 8) or b
            }
        }
    }

    fun text(text: String, x: Int, capTop: Int, scale: Int, color: Int) {
        // A scale of zero or less draws no text.
        if (scale <= 0) return
        var cx = x
        for (ch in InstrumentText.glyphs(text)) {
            // ° is drawn from InstrumentText.DEGREE_PIXELS, not from BitmapFont.
            if (ch == '°') {
                for (px in InstrumentText.DEGREE_PIXELS) {
                    fillRect(cx + px.first * scale, capTop + px.second * scale, scale, scale, color)
                }
            } else {
                BitmapFont.forEachPixel(ch) { col, row ->
                    fillRect(cx + col * scale, capTop + row * scale, scale, scale, color)
                }
            }
            // Each glyph advances six font pixels.
            cx += 6 * scale
        }
    }

    companion object {
        const val OPAQUE: Int = 0xFF000000.toInt()

        /**
         * This replaces the color's alpha byte: 0x00336699 becomes 0xFF336699.
         */
        fun opaque(color: Int): Int = OPAQUE or color
    }
}
