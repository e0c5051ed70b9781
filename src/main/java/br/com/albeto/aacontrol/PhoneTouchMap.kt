package br.com.albeto.aacontrol

import kotlin.math.roundToInt

/**
 * Pure geometry for the phone's touch tap: mirrored image fraction →
 * projection canvas pixel, and dash window point → frame point. Free of
 * framework types so it can be unit-tested.
 */
object PhoneTouchMap {

    /** A pixel point. */
    data class CanvasPoint(val x: Int, val y: Int)

    /**
     * Map a (u, v) fraction of the mirrored image to the projection canvas
     * pixel it depicts. Outside the image or a zero canvas → null.
     */
    fun toCanvas(u: Double, v: Double, canvasWidth: Int, canvasHeight: Int): CanvasPoint? {
        /**
         * A zero or negative canvas has no pixel to hit.
         */
        if (canvasWidth <= 0 || canvasHeight <= 0) return null
        /**
         * NaN fails every comparison, so it is rejected explicitly. Both ends, 0 and 1, are
         * accepted.
         */
        if (u.isNaN() || v.isNaN() || u < 0 || u > 1 || v < 0 || v > 1) return null
        /**
         * Scaling by size - 1 maps 1.0 onto the last pixel. For example, width 1280 with u 0.5
         * gives 639.5, which rounds to 640.
         */
        return CanvasPoint(
            (u * (canvasWidth - 1)).roundToInt().coerceIn(0, canvasWidth - 1),
            (v * (canvasHeight - 1)).roundToInt().coerceIn(0, canvasHeight - 1),
        )
    }

    /**
     * Shift a dash window point into the frame by half of each margin
     * (negative margins count as zero).
     */
    fun windowToFrame(
        windowX: Int,
        windowY: Int,
        marginWidth: Int,
        marginHeight: Int,
    ): CanvasPoint = CanvasPoint(
        windowX + marginWidth.coerceAtLeast(0) / 2,
        windowY + marginHeight.coerceAtLeast(0) / 2,
    )
}
