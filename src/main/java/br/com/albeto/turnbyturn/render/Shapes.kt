/*
 * Builds polygons as point lists: circles as regular polygons, thick polylines as overlapping
 * quads and circles, and triangle arrowheads.
 */
package br.com.albeto.turnbyturn.render

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/** Polygon primitives for the CoverageLayer. */
object Shapes {

    /**
     * Vertex i sits at angle 2πi/segments, so segments 4 gives points at 0, 90, 180 and 270
     * degrees.
     */
    fun circle(cx: Double, cy: Double, r: Double, segments: Int = 64): List<Pt> =
        (0 until segments).map { i ->
            val a = (2.0 * PI * i) / segments
            Pt(cx + cos(a) * r, cy + sin(a) * r)
        }

    /** Stroke as a set of per-segment quads plus round joins at inner points and,
     *  optionally, round caps at both ends. */
    fun stroke(points: List<Pt>, width: Double, roundCaps: Boolean = true): List<List<Pt>> {
        val half = width / 2
        val out = mutableListOf<List<Pt>>()
        for (i in 0 until points.size - 1) {
            val p1 = points[i]
            val p2 = points[i + 1]
            val dx = p2.x - p1.x
            val dy = p2.y - p1.y
            val len = sqrt(dx * dx + dy * dy)
            // A zero-length segment is skipped because dividing by len would fail; its point still
            // gets a circle below.
            if (len < 1e-9) continue
            // The unit normal is scaled to half the width: direction (3, 0) with width 4 gives
            // (nx, ny) = (0, 2).
            val nx = -dy / len * half
            val ny = dx / len * half
            out.add(listOf(
                Pt(p1.x + nx, p1.y + ny), Pt(p2.x + nx, p2.y + ny),
                Pt(p2.x - nx, p2.y - ny), Pt(p1.x - nx, p1.y - ny),
            ))
        }
        // Each inner point gets a join circle of radius half; endpoints get one only when
        // roundCaps is true.
        points.forEachIndexed { i, p ->
            if ((i != 0 && i != points.lastIndex) || roundCaps) out.add(circle(p.x, p.y, half, segments = 32))
        }
        return out
    }

    /** Triangle arrowhead: tip [tip], base behind along `from -> tip`. */
    fun arrowHead(from: Pt, tip: Pt, length: Double, halfWidth: Double): List<Pt> {
        val dx = tip.x - from.x
        val dy = tip.y - from.y
        val len = sqrt(dx * dx + dy * dy)
        val ux = dx / len
        val uy = dy / len
        val baseX = tip.x - ux * length
        val baseY = tip.y - uy * length
        // The base corners sit halfWidth either side of the point that is length units behind the
        // tip.
        val px = -uy * halfWidth
        val py = ux * halfWidth
        return listOf(tip, Pt(baseX + px, baseY + py), Pt(baseX - px, baseY - py))
    }
}
