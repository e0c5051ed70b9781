package com.albeto.bikestore

/**
 * One panel frame — a size at a density.
 */
class Frame(
    val width: Int,
    val height: Int,
    val dpi: Int
) {
    /**
     * This frame with its density replaced by [sessionDensity], keeping the
     * size; this frame itself when [sessionDensity] is null or already equal.
     */
    fun withDensity(sessionDensity: Int?): Frame =
        if (sessionDensity == null || sessionDensity == dpi) this
        else Frame(width, height, sessionDensity)

    override fun equals(other: Any?): Boolean =
        other is Frame && other.width == width && other.height == height &&
            other.dpi == dpi

    override fun hashCode(): Int = (width * 31 + height) * 31 + dpi

    override fun toString(): String = "Frame(${width}x$height @$dpi)"
}
