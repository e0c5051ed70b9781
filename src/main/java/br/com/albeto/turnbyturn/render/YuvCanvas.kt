package br.com.albeto.turnbyturn.render

/**
 * The turn card's back buffer: full-resolution Y, U and V planes that coverage layers are
 * blended into, one colour per layer. The twin of `instrument.ArgbCanvas`, in YUV, so the
 * card needs no RGB pass; chroma is halved only in [toI420].
 */
class YuvCanvas(val width: Int, val height: Int, background: Yuv) {
    init {
        require(width > 0 && height > 0) { "bad size ${width}x$height" }
    }

    private val y = IntArray(width * height) { background.y }
    private val u = IntArray(width * height) { background.u }
    private val v = IntArray(width * height) { background.v }

    /** A fresh, empty layer of the canvas size: pixel i of the layer is pixel i here. */
    fun newLayer(): CoverageLayer = CoverageLayer(width, height)

    /** Blends [color] over the canvas by the layer's coverage, with ArgbCanvas's 8-bit weights. */
    fun composite(layer: CoverageLayer, color: Yuv) {
        val alpha = layer.alpha
        for (row in layer.rowRange()) {
            for (i in row * width until (row + 1) * width) {
                val coverage = alpha[i]
                if (coverage <= 0f) continue
                if (coverage >= 1f) {
                    y[i] = color.y; u[i] = color.u; v[i] = color.v
                    continue
                }
                val a = (coverage * 256f).toInt()
                y[i] += (color.y - y[i]) * a shr 8
                u[i] += (color.u - u[i]) * a shr 8
                v[i] += (color.v - v[i]) * a shr 8
            }
        }
    }

    /** The picture as I420, chroma averaged over 2×2 blocks (an odd last row/column pairs with itself). */
    fun toI420(): I420Frame {
        val frame = I420Frame(width, height)
        for (i in y.indices) frame.y[i] = y[i].toByte()
        val cw = frame.chromaWidth
        for (cy in 0 until frame.chromaHeight) {
            val r0 = cy * 2 * width
            val r1 = minOf(cy * 2 + 1, height - 1) * width
            for (cx in 0 until cw) {
                val x0 = cx * 2
                val x1 = minOf(x0 + 1, width - 1)
                frame.u[cy * cw + cx] = ((u[r0 + x0] + u[r0 + x1] + u[r1 + x0] + u[r1 + x1] + 2) shr 2).toByte()
                frame.v[cy * cw + cx] = ((v[r0 + x0] + v[r0 + x1] + v[r1 + x0] + v[r1 + x1] + 2) shr 2).toByte()
            }
        }
        return frame
    }
}
