package br.com.albeto.dashmap

/**
 * Where and how to draw the finished tile, in pixel coordinates.
 */
data class MapView(
    val surfaceId: Int,
    val riderX: Float,
    val riderY: Float,
    /** Rotation about the rider, in degrees. */
    val rotationDeg: Float,
)
