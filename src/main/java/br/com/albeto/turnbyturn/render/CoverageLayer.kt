package br.com.albeto.turnbyturn.render

import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.ranges.IntRange

/**
 * Accumulates anti-aliased coverage from polygons and rectangles into an offscreen
 * alpha plane.  Filling is vertical supersampling with [SUBSAMPLES] samples per row
 * and horizontal coverage computed analytically per span.
 */
class CoverageLayer(val width: Int, val height: Int) {

    /**
     * Row-major plane indexed row * width + x; values stay within 0..1.
     */
    val alpha = FloatArray(width * height)
    /**
     * Per-row scratch, zeroed before each filled row and summed over all subsamples.
     */
    private val rowCov = FloatArray(width + 1)
    /**
     * minRow = height and maxRow = -1 mean no row touched; rowRange and clear test maxRow < 0.
     */
    private var minRow = height
    private var maxRow = -1

    /** Fills one or several simple polygons (even-odd): crossings of all contours on a
     *  scanline are paired after sorting. */
    fun fill(contours: List<List<Pt>>) {
        var minY = Double.MAX_VALUE
        var maxY = -Double.MAX_VALUE
        for (c in contours) for (p in c) {
            minY = min(minY, p.y)
            maxY = max(maxY, p.y)
        }
        // No points in any contour leaves minY at MAX_VALUE.
        if (minY > maxY) return
        val rowFirst = max(0, floor(minY).toInt())
        // A shape entirely above or below the layer gives rowFirst > rowLast, so no row runs.
        val rowLast = min(height - 1, floor(maxY).toInt())

        // A scanline crosses at most one edge per point.
        val maxCrossings = contours.sumOf { it.size }

        // Each edge, the closing one included, crosses a scanline at most once, so the point count
        // bounds the crossings.
        val xs = DoubleArray(maxCrossings)
        for (row in rowFirst..rowLast) {
            rowCov.fill(0f)
            var drawn = false
            for (s in 0 until SUBSAMPLES) {
                // Samples sit at sub-row centres: with 4, offsets 0.125, 0.375, 0.625 and 0.875.
                val yLine = row + (s + 0.5) / SUBSAMPLES
                var n = 0
                for (c in contours) for (i in c.indices) {
                    val a = c[i]
                    val b = c[(i + 1) % c.size]
                    // The half-open test counts a shared vertex once and never counts a horizontal
                    // edge, which also keeps the division below nonzero.
                    if ((a.y <= yLine && b.y > yLine) || (b.y <= yLine && a.y > yLine)) {
                        xs[n++] = a.x + (yLine - a.y) / (b.y - a.y) * (b.x - a.x)
                    }
                }
                if (n < 2) continue
                xs.sort(0, n)
                var i = 0
                while (i + 1 < n) {
                    // Four fully covered sub-rows add up to 1.
                    addSpan(xs[i], xs[i + 1], 1f / SUBSAMPLES)
                    i += 2
                    drawn = true
                }
            }
            if (!drawn) continue
            val off = row * width
            for (x in 0 until width) {
                val c = rowCov[x]
                if (c > 0f) {
                    // Abutting spans and rounding can push the sum past 1.
                    val cc = if (c > 1f) 1f else c
                    // Max, not sum: overlapping shapes from separate calls, like stroke quads and
                    // joins, don't darken where they overlap.
                    if (cc > alpha[off + x]) alpha[off + x] = cc
                }
            }
            if (row < minRow) minRow = row
            if (row > maxRow) maxRow = row
        }
    }

    /** Fills an axis-aligned rectangle — exact analytic coverage: no triangulation, no
     *  supersampling. */
    fun rect(x0: Int, y0: Int, w: Int, h: Int) {
        val cx0 = max(0, x0)
        val cx1 = min(width, x0 + w)
        val cy0 = max(0, y0)
        val cy1 = min(height, y0 + h)
        // Empty, negative or fully off-layer rectangles draw nothing.
        if (cx0 >= cx1 || cy0 >= cy1) return
        for (row in cy0 until cy1) {
            alpha.fill(1f, row * width + cx0, row * width + cx1)
        }
        minRow = min(minRow, cy0)
        // cy1 is exclusive.
        maxRow = max(maxRow, cy1 - 1)
    }

    /** Row band touched since the last [clear], or empty. */
    internal fun rowRange(): IntRange = if (maxRow < 0) IntRange.EMPTY else minRow..maxRow

    /** Resets only the touched band. */
    fun clear() {
        if (maxRow < 0) return
        // Rows outside the band were never written, so they are still zero.
        alpha.fill(0f, minRow * width, (maxRow + 1) * width)
        minRow = height
        maxRow = -1
    }

    private fun addSpan(xa0: Double, xb0: Double, w: Float) {
        // Parts of a span beyond the layer are dropped.
        val xa = xa0.coerceIn(0.0, width.toDouble())
        val xb = xb0.coerceIn(0.0, width.toDouble())
        if (xb <= xa) return
        val ia = floor(xa).toInt()
        val ib = floor(xb).toInt()
        if (ia == ib) {
            // Example: xa 2.25, xb 2.75, w 0.25 adds 0.125.
            rowCov[ia] += ((xb - xa) * w).toFloat()
            return
        }
        // Example: xa 1.5, xb 4.25 gives pixel 1 0.5w, pixels 2 and 3 w, pixel 4 0.25w.
        rowCov[ia] += ((ia + 1 - xa) * w).toFloat()
        for (i in ia + 1 until ib) rowCov[i] += w
        // ib equals width only when xb sits exactly on the right edge, leaving nothing to add.
        if (ib < width) rowCov[ib] += ((xb - ib) * w).toFloat()
    }

    companion object {
        /** Vertical samples per row. */
        const val SUBSAMPLES = 4
    }
}
