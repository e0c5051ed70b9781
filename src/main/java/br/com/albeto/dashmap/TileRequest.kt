package br.com.albeto.dashmap

/**
 * One tile request: the square crop to render around a center, its heading,
 * scale and side length, and the night-theme flag.
 */
data class TileRequest(
    val centerLat: Double,
    val centerLon: Double,
    val headingDeg: Double,
    val metersPerPixel: Double,
    val sidePx: Int,
    val night: Boolean,
    val reason: TileReason,
)
