package com.albeto.videohost.logic

import com.albeto.videohost.FitMode
import com.albeto.videohost.PicturePoint
import com.albeto.videohost.PixelRect
import com.albeto.videohost.ScreenMargins

object Geometry {

    /** Smallest fraction of a coded axis that is ever sampled. */
    const val MIN_FRACTION = 0.05

    /**
     * The fraction of the matching coded dimension the decoder should keep:
     * per axis, not the fitted square.
     */
    fun sampledRegion(
        codedWidth: Int,
        codedHeight: Int,
        windowWidth: Int,
        windowHeight: Int,
        wholeFrame: Boolean = false,
    ): SampledRegion {
        if (wholeFrame) return SampledRegion(1.0, 1.0)
        return SampledRegion(
            fraction(windowWidth, codedWidth),
            fraction(windowHeight, codedHeight),
        )
    }

    private fun fraction(window: Int, coded: Int): Double =
        if (coded <= 0) 1.0 else (window.toDouble() / coded).coerceIn(MIN_FRACTION, 1.0)

    /**
     * The part of a coded axis that a [fraction] of it covers about the center
     * (see [sampledRegion]).
     */
    fun sampledSpan(fraction: Double, codedLength: Int): IntRange {
        // Start and length are rounded separately. Fraction 0.5 of 1920 gives 480 until 1440.
        val start = Math.round((1.0 - fraction) / 2.0 * codedLength).toInt()
        return start until start + Math.round(fraction * codedLength).toInt()
    }

    /**
     * The canvas rect left once a margin is reserved on each edge (see
     * [ScreenMargins]). Each margin is clamped to the canvas so a reservation
     * larger than the screen degrades to a thin sliver at the corresponding edge
     * instead of inverting the rect.
     */
    fun usableArea(canvasWidth: Int, canvasHeight: Int, margins: ScreenMargins): PixelRect? {
        if (canvasWidth <= 0 || canvasHeight <= 0) return null
        val top = margins.top.coerceIn(0, canvasHeight)
        // Bottom is limited to what top leaves, so top + bottom never exceeds the height. The same
        // holds for left and right.
        val bottom = margins.bottom.coerceIn(0, canvasHeight - top)
        val left = margins.left.coerceIn(0, canvasWidth)
        val right = margins.right.coerceIn(0, canvasWidth - left)
        // The area is never zero-sized, even when the margins consume the canvas.
        val w = (canvasWidth - left - right).coerceAtLeast(1)
        val h = (canvasHeight - top - bottom).coerceAtLeast(1)
        return PixelRect(left, top, w, h)
    }

    fun placement(
        canvasWidth: Int,
        canvasHeight: Int,
        margins: ScreenMargins,
        sideColumnWidth: Int,
        sourceWidth: Int,
        sourceHeight: Int,
        fitMode: FitMode,
    ): Placement? {
        if (sourceWidth <= 0 || sourceHeight <= 0) return null
        val usable = usableArea(canvasWidth, canvasHeight, margins) ?: return null
        // The picture owns the usable area minus the side column.
        val w = sideColumnWidth.coerceAtLeast(0)
        val area = PixelRect(
            usable.x,
            usable.y,
            (usable.width - w).coerceAtLeast(1),
            usable.height,
        )
        // The aspects are compared by cross-multiplying in Long, avoiding division and Int
        // overflow. A smaller source product means the source is narrower than the area.
        val srcAspect = sourceWidth.toLong() * area.height
        val dstAspect = area.width.toLong() * sourceHeight
        val pillarbox = srcAspect < dstAspect

        val (drawW, drawH) = when (fitMode) {
            FitMode.STRETCH -> area.width to area.height
            FitMode.FIT -> if (pillarbox) {
                roundedRatio(srcAspect, sourceHeight) to area.height
            } else {
                // Example: 1280x720 into a 1000x1000 area is not pillarboxed, so the height is
                // 720000 / 1280 = 562.5, rounded to 563.
                area.width to roundedRatio(dstAspect, sourceWidth)
            }
            // FILL swaps the FIT branches so the picture covers the area and overflows on one
            // axis.
            FitMode.FILL -> if (pillarbox) {
                area.width to roundedRatio(dstAspect, sourceWidth)
            } else {
                roundedRatio(srcAspect, sourceHeight) to area.height
            }
        }
        // With FILL the overflow makes x or y fall before the area's origin. areaClip bounds what
        // is shown.
        val x = area.x + (area.width - drawW) / 2
        val y = area.y + (area.height - drawH) / 2
        val canvas = PixelRect(0, 0, canvasWidth, canvasHeight)
        // With a side column the canvas clip stops at the picture area's right
        // edge; otherwise it spans the whole canvas width.
        val clipW = if (w > 0) (area.x + area.width).coerceIn(0, canvasWidth) else canvasWidth
        return Placement(
            picture = PixelRect(x, y, drawW, drawH),
            usableArea = usable,
            pictureArea = area,
            canvasClip = PixelRect(0, 0, clipW, canvasHeight),
            areaClip = intersect(area, canvas),
        )
    }

    /** Integer half-up division, clamped to a positive Int. */
    private fun roundedRatio(numerator: Long, denominator: Int): Int =
        ((2 * numerator + denominator) / (2L * denominator)).coerceIn(1, Int.MAX_VALUE.toLong()).toInt()

    /** Overlap of two rects; empty when they don't meet. */
    fun intersect(a: PixelRect, b: PixelRect): PixelRect {
        val l = maxOf(a.x, b.x)
        val t = maxOf(a.y, b.y)
        val r = minOf(a.x + a.width, b.x + b.width)
        val bt = minOf(a.y + a.height, b.y + b.height)
        return PixelRect(l, t, (r - l).coerceAtLeast(0), (bt - t).coerceAtLeast(0))
    }

    /** Top-left pixel rect to the bottom-left rect `glScissor` takes. */
    fun toBottomOrigin(rect: PixelRect, canvasHeight: Int) =
        PixelRect(rect.x, canvasHeight - rect.y - rect.height, rect.width, rect.height)

    /**
     * The source pixel a canvas point lands on, or null when the point is off
     * the drawn picture.
     */
    fun mapCanvasPoint(
        placement: Placement?,
        sourceWidth: Int,
        sourceHeight: Int,
        canvasX: Int,
        canvasY: Int,
    ): PicturePoint? {
        if (placement == null || sourceWidth <= 0 || sourceHeight <= 0) return null
        val r = placement.picture
        if (r.width <= 0 || r.height <= 0) return null
        if (canvasX < r.x || canvasY < r.y ||
            canvasX >= r.x + r.width || canvasY >= r.y + r.height
        ) return null
        // The multiply is in Long so large canvases and sources cannot overflow Int. The result is
        // clamped to the last source pixel.
        val px = ((canvasX - r.x).toLong() * sourceWidth / r.width).toInt().coerceIn(0, sourceWidth - 1)
        val py = ((canvasY - r.y).toLong() * sourceHeight / r.height).toInt().coerceIn(0, sourceHeight - 1)
        return PicturePoint(px, py)
    }

    /**
     * Converts bottom-up RGBA bytes into top-down ARGB pixels.
     */
    fun rgbaBottomUpToArgbTopDown(rgba: ByteArray, width: Int, height: Int): IntArray {
        require(width > 0 && height > 0 && rgba.size >= width * height * 4) { "pixel buffer too small" }
        val out = IntArray(width * height)
        for (row in 0 until height) {
            // Rows are stored bottom-up, so read the mirrored source row.
            var src = (height - 1 - row) * width * 4
            var dst = row * width
            repeat(width) {
                val r = rgba[src].toInt() and 0xff
                val g = rgba[src + 1].toInt() and 0xff
                val b = rgba[src + 2].toInt() and 0xff
                val a = rgba[src + 3].toInt() and 0xff
                // Alpha goes to the top byte and red, green and blue below it. The order of the
                // ors does not matter.
                out[dst] = (r shl 16) or (a shl 24) or (g shl 8) or b
                src += 4
                dst++
            }
        }
        return out
    }
}
