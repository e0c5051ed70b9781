package br.com.albeto.turnbyturn.render

import br.com.albeto.turnbyturn.route.Geo
import br.com.albeto.turnbyturn.route.ManeuverType
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

/**
 * The maneuver glyphs, in a normalized square box (0..1 both ways, y down, the rider heading
 * up). The renderers scale the box and draw, in order: the [Arrow.dim] lines in grey, the
 * [Arrow.path] as a thick stroke ending in an arrow head, the [Arrow.solid] shapes, and the
 * roundabout exit number centred on [Arrow.ringCenter]. The path's stroke is 0.14 of the box
 * and its head 0.25 long and 0.46 wide, so paths keep about 0.1 from the edges and end with a
 * straight run of at least 0.25.
 */
object ArrowShapes {

    /**
     * @param path the lit route through the maneuver; the tip is the last point (empty: no arrow).
     * @param dim grey polylines: the road not taken, or the roundabout's ring.
     * @param dimClosed the dim lines are rings, drawn thinner than open roads.
     * @param solid filled shapes; each entry is a set of rings filled even-odd (an inner ring
     *   is a hole).
     * @param ringCenter where the roundabout exit number goes, or null for no number.
     */
    data class Arrow(
        val path: List<Pt>,
        val dim: List<List<Pt>> = emptyList(),
        val dimClosed: Boolean = false,
        val solid: List<List<List<Pt>>> = emptyList(),
        val ringCenter: Pt? = null,
    )

    /** Centre and radius of the roundabout ring. */
    private val RING = Pt(0.5, 0.52)
    private const val RING_R = 0.18

    /**
     * The glyph of [type]. [turnAngleDeg] (signed, right positive) bends a turn within its
     * class and places a roundabout's exit; [roundaboutExit] is drawn by the renderer only.
     */
    fun arrowFor(type: ManeuverType, turnAngleDeg: Double?, roundaboutExit: Int?): Arrow = when (type) {
        ManeuverType.STRAIGHT -> Arrow(listOf(Pt(0.5, 0.9), Pt(0.5, 0.1)))
        ManeuverType.DEPART -> Arrow(
            listOf(Pt(0.5, 0.78), Pt(0.5, 0.1)),
            solid = listOf(listOf(circle(Pt(0.5, 0.8), 0.11))),
        )
        ManeuverType.SLIGHT_RIGHT -> turn(bent(turnAngleDeg, 45.0, 20.0, 60.0))
        ManeuverType.RIGHT -> turn(bent(turnAngleDeg, 90.0, 60.0, 120.0))
        ManeuverType.SHARP_RIGHT -> turn(bent(turnAngleDeg, 135.0, 120.0, 140.0))
        ManeuverType.SLIGHT_LEFT -> turn(-bent(turnAngleDeg, 45.0, 20.0, 60.0))
        ManeuverType.LEFT -> turn(-bent(turnAngleDeg, 90.0, 60.0, 120.0))
        ManeuverType.SHARP_LEFT -> turn(-bent(turnAngleDeg, 135.0, 120.0, 140.0))
        ManeuverType.UTURN_LEFT -> uTurn(left = true)
        ManeuverType.UTURN_RIGHT -> uTurn(left = false)
        ManeuverType.KEEP_LEFT -> fork(left = true)
        ManeuverType.KEEP_RIGHT -> fork(left = false)
        ManeuverType.MERGE_LEFT -> merge(left = true)
        ManeuverType.MERGE_RIGHT -> merge(left = false)
        // Counter-clockwise ring (right-hand traffic); without an angle the exit is straight on.
        ManeuverType.ROUNDABOUT -> roundabout(turnAngleDeg ?: 0.0, enter = true)
        // Already on the ring: a short arc to the exit, which lies to the right by default.
        ManeuverType.EXIT_ROUNDABOUT -> roundabout(turnAngleDeg ?: 90.0, enter = false)
        ManeuverType.WAYPOINT -> Arrow(emptyList(), solid = pin(hole = false))
        ManeuverType.ARRIVE -> Arrow(emptyList(), solid = pin(hole = true))
    }

    /** The size of a turn: the real angle kept within its class, or the class's usual angle. */
    private fun bent(angle: Double?, usual: Double, min: Double, max: Double): Double =
        angle?.let { abs(it).coerceIn(min, max) } ?: usual

    /**
     * A stem up to a junction, then a leg at [deg] (right positive), with the straight road on
     * as a dim line. The stem moves away from the turn; a slight turn gets a lower junction and
     * a longer leg to hold its head, and for a turn back past 90° the junction rises and the leg
     * grows, so the head comes down beside the stem instead of onto it.
     */
    private fun turn(deg: Double): Arrow {
        val a = deg * PI / 180.0
        val back = ((abs(deg) - 90.0) / 45.0).coerceIn(0.0, 1.0)
        val slight = ((90.0 - abs(deg)) / 45.0).coerceIn(0.0, 1.0)
        val stemX = 0.5 - (0.2 + 0.1 * back) * sin(a)
        val junction = Pt(stemX, 0.58 - 0.3 * back + 0.08 * slight)
        val length = 0.42 + 0.2 * back + 0.1 * slight
        val tip = Pt(junction.x + length * sin(a), junction.y - length * cos(a))
        return Arrow(
            path = listOf(Pt(stemX, 0.92), junction, tip),
            dim = listOf(listOf(junction, Pt(stemX, 0.08))),
        )
    }

    private fun uTurn(left: Boolean): Arrow {
        // Up on one side, over a half circle, down on the other: the side turned to is the return.
        val r = 0.17
        val top = 0.4
        val arc = (0..12).map { i ->
            val a = PI * i / 12 // 0 → π: right side over the top to the left side
            Pt(0.5 + r * cos(a), top - r * sin(a))
        }
        val path = listOf(Pt(0.5 + r, 0.9)) + arc + Pt(0.5 - r, 0.78)
        return Arrow(if (left) path else mirror(path))
    }

    private fun fork(left: Boolean): Arrow {
        val taken = listOf(Pt(0.5, 0.92), Pt(0.5, 0.62), Pt(0.3, 0.4), Pt(0.3, 0.1))
        val other = listOf(Pt(0.5, 0.62), Pt(0.7, 0.4), Pt(0.7, 0.12))
        return if (left) Arrow(taken, dim = listOf(other)) else Arrow(mirror(taken), dim = listOf(mirror(other)))
    }

    private fun merge(left: Boolean): Arrow {
        // The ramp on the right joins the road on the left, which carries on up.
        val ramp = listOf(Pt(0.7, 0.92), Pt(0.7, 0.66), Pt(0.38, 0.4), Pt(0.38, 0.1))
        val road = listOf(Pt(0.38, 0.92), Pt(0.38, 0.45))
        return if (left) Arrow(ramp, dim = listOf(road)) else Arrow(mirror(ramp), dim = listOf(mirror(road)))
    }

    /**
     * The ring as a dim circle, and the lit way round it, counter-clockwise on screen, from the
     * entry at the bottom to the exit at [exitDeg] (0 straight on, 90 right, -90 left; about
     * 180 comes all the way round), then out along the exit road.
     */
    private fun roundabout(exitDeg: Double, enter: Boolean): Arrow {
        // Bearing of each ring point from the centre, clockwise from up; the way round lowers it.
        var end = Geo.deltaDeg(0.0, exitDeg)
        // A U-turn or a sharp right exit goes round the far side, and leaves at least 30° clear
        // of the entry road so the two don't overlap.
        if (end > 150.0) end = (end - 360.0).coerceAtLeast(-150.0)
        val start = if (enter) 180.0 else (end + 90.0)
        val steps = ((start - end) / 10.0).toInt().coerceAtLeast(2)
        val arc = (0..steps).map { i -> onRing(start + (end - start) * i / steps, RING_R) }
        val out = onRing(end, RING_R + 0.27)
        val path = (if (enter) listOf(Pt(RING.x, 0.96)) else emptyList()) + arc + out
        return Arrow(
            path = path,
            dim = listOf(circle(RING, RING_R, 48).let { it + it.first() }),
            dimClosed = true,
            ringCenter = RING,
        )
    }

    private fun onRing(bearingDeg: Double, r: Double): Pt {
        val a = bearingDeg * PI / 180.0
        return Pt(RING.x + r * sin(a), RING.y - r * cos(a))
    }

    /** A map pin pointing down at the spot; the destination's has a hole. */
    private fun pin(hole: Boolean): List<List<List<Pt>>> {
        val c = Pt(0.5, 0.4)
        val head = if (hole) listOf(circle(c, 0.26), circle(c, 0.11)) else listOf(circle(c, 0.26))
        val point = listOf(Pt(0.3, 0.56), Pt(0.7, 0.56), Pt(0.5, 0.92))
        return listOf(head, listOf(point))
    }

    private fun circle(c: Pt, r: Double, segments: Int = 40): List<Pt> = Shapes.circle(c.x, c.y, r, segments)

    private fun mirror(points: List<Pt>): List<Pt> = points.map { Pt(1.0 - it.x, it.y) }
}
