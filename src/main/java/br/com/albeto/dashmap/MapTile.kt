package br.com.albeto.dashmap

/**
 * One rendered map frame with the projection that maps ground points onto
 * its pixels.
 */
class MapTile(
    val id: Int,
    val pixels: IntArray,
    val width: Int,
    val height: Int,
    val projection: MapProjection,
    val night: Boolean,
    /** The frame's own scale. */
    val metersPerPixel: Double,
) {
    init {
        // Rejects empty frames and pixel arrays shorter than width * height; a 4x3 tile needs at
        // least 12 entries.
        require(width > 0 && height > 0 && pixels.size >= width * height) {
            "bad tile ${width}x$height"
        }
    }

    /**
     * Smallest distance from a point to the edge of the frame, in pixels.
     */
    fun marginAround(x: Double, y: Double): Double =
        minOf(minOf(x, (width - 1) - x), minOf(y, (height - 1) - y))
}
