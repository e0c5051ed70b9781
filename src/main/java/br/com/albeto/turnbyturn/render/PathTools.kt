package br.com.albeto.turnbyturn.render

import kotlin.math.sqrt

/** Path helpers. */
object PathTools {
    /** Trims the last [by] units of the path, cutting the final point on the remaining
     *  segment. */
    fun trimEnd(pts: List<Pt>, by: Double): List<Pt> {
        // Works on a copy; the input list is left as is.
        val out = pts.toMutableList()
        var remaining = by
        while (out.size >= 2 && remaining > 0) {
            val last = out.last()
            val prev = out[out.size - 2]
            val seg = dist(prev, last)
            // A segment exactly as long as the remainder is removed whole, ending on prev.
            if (seg > remaining) {
                // Example: seg 10, remaining 4 gives t 0.6.
                val t = (seg - remaining) / seg
                out[out.size - 1] = Pt(prev.x + (last.x - prev.x) * t, prev.y + (last.y - prev.y) * t)
                return out
            }
            remaining -= seg
            out.removeAt(out.size - 1)
        }
        // Trimming more than the length leaves only the first point.
        return out
    }

    /** Point at [back] units from the end, walking backward. When the path is shorter than
     *  it, returns the first point. */
    fun pointBefore(pts: List<Pt>, back: Double): Pt {
        var remaining = back
        for (i in pts.lastIndex downTo 1) {
            val a = pts[i - 1]
            val b = pts[i]
            val seg = dist(a, b)
            // On an exact match the result is a.
            if (seg >= remaining) {
                val t = (seg - remaining) / seg
                return Pt(a.x + (b.x - a.x) * t, a.y + (b.y - a.y) * t)
            }
            remaining -= seg
        }
        // A single point is returned as is; an empty list throws.
        return pts.first()
    }

    fun dist(a: Pt, b: Pt): Double {
        val dx = b.x - a.x
        val dy = b.y - a.y
        return sqrt(dx * dx + dy * dy)
    }
}
