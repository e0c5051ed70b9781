package com.albeto.dashprofiles

/**
 * A width and height in pixels. Unlike `bikestore.CanvasSize` it takes any value, because a
 * remembered or reported size may be zero or negative and the callers check [isPositive] first.
 */
data class PixelSize(val width: Int, val height: Int) {
    /** Whether both sides are above zero, the only sizes a frame can be built from. */
    val isPositive: Boolean get() = width > 0 && height > 0
}
