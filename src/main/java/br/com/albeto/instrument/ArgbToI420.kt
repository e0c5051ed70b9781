/*
 * Converts an ARGB pixel array into a planar I420 frame in two passes. The first pass computes
 * luma at full resolution, one Y byte per pixel. The second averages each 2x2 pixel block and
 * writes one U and one V sample per block into the chroma planes.
 */
package br.com.albeto.instrument

import br.com.albeto.turnbyturn.render.I420Frame

/**
 * ARGB to I420 conversion: BT.601 limited-range coefficients with 2x2
 * chroma averaging.
 */
object ArgbToI420 {
    /**
     * Converts row-major ARGB (x + width*y) to a fresh or reused
     * [I420Frame]. Alpha is ignored.
     */
    fun convert(
        pixels: IntArray,
        width: Int,
        height: Int,
        into: I420Frame = I420Frame(width, height),
    ): I420Frame {
        // Both checks run before any write, so a wrong-sized buffer or frame leaves into
        // untouched.
        require(pixels.size == width * height) {
            "expected ${width * height} pixels, got ${pixels.size}"
        }
        require(into.width == width && into.height == height) {
            "frame is ${into.width}x${into.height}"
        }
        for (i in pixels.indices) {
            val p = pixels[i]
            val r = (p shr 16) and 0xFF
            val g = (p shr 8) and 0xFF
            val b = p and 0xFF
            // Luma uses weights scaled by 256, with +128 to round before the shift. White
            // (255,255,255) gives (56100+128)>>8 = 219, plus 16 = 235; black gives 16.
            into.y[i] = ((66 * r + 129 * g + 25 * b + 128 shr 8) + 16).toByte()
        }
        val cw = into.chromaWidth
        val ch = into.chromaHeight
        for (cy in 0 until ch) {
            val y0 = cy * 2
            // With an odd height the last block row has no second row, so y1 clamps to y0 and that
            // row is sampled twice. x1 below does the same for an odd width.
            val y1 = minOf(y0 + 1, height - 1)
            for (cx in 0 until cw) {
                val x0 = cx * 2
                val x1 = minOf(x0 + 1, width - 1)
                val p00 = pixels[y0 * width + x0]
                val p01 = pixels[y0 * width + x1]
                val p10 = pixels[y1 * width + x0]
                val p11 = pixels[y1 * width + x1]
                // Average the 2x2 block's samples, then convert once.
                val r = (red(p00) + red(p01) + red(p10) + red(p11) + 2) shr 2
                // Adding 2 before the shift by 2 rounds each four-sample average to the nearest
                // integer instead of truncating.
                val g = (green(p00) + green(p01) + green(p10) + green(p11) + 2) shr 2
                val b = (blue(p00) + blue(p01) + blue(p10) + blue(p11) + 2) shr 2
                // U and V use the same 256-scaled fixed point, centred on 128. The weights in each
                // row sum to zero, so a gray block (r=g=b) gives exactly 128 in both.
                into.u[cy * cw + cx] =
                    (128 + ((-38 * r - 74 * g + 112 * b + 128) shr 8)).toByte()
                into.v[cy * cw + cx] =
                    (128 + ((112 * r - 94 * g - 18 * b + 128) shr 8)).toByte()
            }
        }
        return into
    }

    private fun red(p: Int) = (p shr 16) and 0xFF

    private fun green(p: Int) = (p shr 8) and 0xFF

    private fun blue(p: Int) = p and 0xFF
}
