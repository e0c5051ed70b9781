/*
 * Holds one planar 4:2:0 image: a full-size luma plane and two chroma planes at half width and
 * height, read back as unsigned 0–255 values and flattened in Y, U, V order.
 */
package br.com.albeto.turnbyturn.render

class I420Frame(val width: Int, val height: Int) {
    init {
        require(width > 0 && height > 0) { "bad size ${width}x$height" }
    }

    /**
     * Halving rounds up so odd sizes keep their last column and row: width 5 gives chroma width 3.
     */
    val chromaWidth = (width + 1) / 2
    val chromaHeight = (height + 1) / 2
    val y = ByteArray(width * height)
    val u = ByteArray(chromaWidth * chromaHeight)
    val v = ByteArray(chromaWidth * chromaHeight)

    fun yAt(x: Int, row: Int) = y[row * width + x].toInt() and 0xff
    fun uAt(cx: Int, crow: Int) = u[crow * chromaWidth + cx].toInt() and 0xff
    fun vAt(cx: Int, crow: Int) = v[crow * chromaWidth + cx].toInt() and 0xff

    fun toByteArray(): ByteArray = ByteArray(y.size + u.size + v.size).also {
        y.copyInto(it, 0)
        u.copyInto(it, y.size)
        v.copyInto(it, y.size + u.size)
    }
}
