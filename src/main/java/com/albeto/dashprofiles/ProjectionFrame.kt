package com.albeto.dashprofiles

/** A projection frame: size in pixels and density. */
data class ProjectionFrame(
    val width: Int,
    val height: Int,
    val density: Int,
) {
    /**
     * Width and height only, so two frames of equal size may still differ in density.
     */
    val size: PixelSize get() = PixelSize(width, height)

    /** This frame at [density], or unchanged when [density] is `null`. */
    fun withDensity(density: Int?): ProjectionFrame =
        if (density == null) this else copy(density = density)
}
