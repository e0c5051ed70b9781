package br.com.albeto.sim

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Plays a route back like a vehicle: interpolates a position along the polyline and drives a speed
 * profile — cruising up to each leg's cap (the route's own per-point `maxKmh`, else [maxKmh]) and
 * decelerated ahead of sharp corners. Corner slowdown is inferred from the geometry (heading change).
 *
 * Pure math, no Android dependencies. Distances in metres, speed in m/s. Points closer than 0.5 m
 * are merged ([dedupe]) so a near-duplicate vertex can't fake a sharp turn. With [loop] the route is
 * played out and back (ping-pong) and repeats.
 */
class RoutePlayer(
    route: List<RoutePoint>,
    val loop: Boolean,
    private val minKmh: Double = 30.0,
    private val maxKmh: Double = 60.0,
    private val accelMps2: Double = 1.5,
    /** Limit (m/s²) on how fast the speed may rise from one step to the next. */
    private val maxAccelMps2: Double = 2.0,
    /** Seconds the bike stands at the start before it moves off. */
    private val holdSec: Double = 0.0,
) {
    private val points: List<RoutePoint>
    private val cum: DoubleArray        // cumulative distance (m) at each point
    val totalM: Double                  // length of the played polyline (m)
    private val legCap: DoubleArray     // per-leg cruise cap (the point's maxKmh, else [maxKmh]), m/s
    private val vertexSpeed: DoubleArray // per-vertex corner speed, m/s

    init {
        val pts = dedupe(route)
        // Checked after dedupe, so two input points under 0.5 m apart still fail here.
        require(pts.size >= 2) { "route needs at least 2 distinct points" }
        // Ping-pong: drawn A,B,C is played as A,B,C,B,A. The last point equals the first, so
        // wrapping the cursor at totalM is continuous.
        points = if (loop) pts + pts.reversed().drop(1) else pts  // ping-pong: up and back

        cum = DoubleArray(points.size)
        for (i in 1 until points.size) cum[i] = cum[i - 1] + distanceM(points[i - 1], points[i])
        totalM = cum.last()

        // legs counts only the drawn legs; on a loop legCap holds 2×legs entries. With 3 drawn
        // legs, return legs 3,4,5 map to drawn legs 2,1,0. A leg's cap comes from the point that
        // starts its drawn leg.
        val legs = pts.size - 1
        legCap = DoubleArray(points.size - 1) { i ->
            // On the return pass the same leg is traversed in reverse, so it takes on the
            // maxKmh annotation of the drawn leg it mirrors (walk the drawn legs backwards).
            val drawnLeg = if (i < legs) i else (legs - 1) - (i - legs)
            (pts[drawnLeg].maxKmh ?: maxKmh) / 3.6
        }
        vertexSpeed = DoubleArray(points.size) { cornerSpeed(it) }
    }

    val pointCount: Int get() = points.size

    /** Position along the polyline, m (0..totalM). */
    var distanceM = 0.0
        private set
    /** Current speed, m/s. */
    var currentMps = 0.0
        private set

    /** Seconds spent standing at the start so far. */
    private var heldSec = 0.0

    /** Total distance ridden. Unlike [distanceM] this never wraps around on a loop. */
    var odometerM = 0.0
        private set

    /** Advance [dtSec] of travel; returns the resulting fix. */
    fun step(dtSec: Double): SimFix {
        // The check happens before adding dtSec, so the step that pushes heldSec past holdSec
        // still reports a standing fix.
        if (heldSec < holdSec) {
            heldSec += dtSec
            currentMps = 0.0
            return fixAt(0.0, 0.0, false)
        }

        if (!loop && distanceM >= totalM) {
            currentMps = 0.0
            return fixAt(totalM, 0.0, true)
        }
        // Floor at MIN_MOVING_MPS: a speed envelope that drops to 0 (at a turnaround or a route end)
        // must not strand the cursor.
        val next = max(min(speedAt(distanceM), currentMps + maxAccelMps2 * dtSec), MIN_MOVING_MPS)
        val ridden = dtSec * next
        var cursor = distanceM + ridden
        odometerM += ridden
        val odo = odometerM
        if (loop) cursor %= totalM
        else if (cursor >= totalM) {
            // Don't count the overshoot past the end in the odometer.
            odometerM = odo - (cursor - totalM)
            distanceM = totalM
            currentMps = 0.0
            return fixAt(totalM, 0.0, true)
        }
        distanceM = cursor
        // Reported speed: no more than the envelope at the new position, floored like above.
        currentMps = max(min(next, speedAt(cursor)), MIN_MOVING_MPS)
        return fixAt(cursor, currentMps, false)
    }

    /**
     * The speed cap at position [s]: the cruise cap of the leg it lies on, lowered near every vertex to
     * what can be reached from that vertex's corner speed at [accelMps2] over the distance to it.
     *
     * Missing data never relaxes it: an unannotated leg caps at [maxKmh].
     */
    fun speedAt(s: Double): Double {
        var cap = legCap[segmentIndex(s)]
        for (i in points.indices) {
            val reach = gapTo(s, cum[i])
            // This is the highest speed from which braking at accelMps2 still reaches the vertex
            // speed within reach. Example: vertex 5 m/s, 10 m away, 1.5 m/s² gives √(25+30) ≈ 7.4
            // m/s.
            cap = min(cap, sqrt(vertexSpeed[i] * vertexSpeed[i] + 2 * accelMps2 * reach))
        }
        return cap
    }

    /** A position + heading on the polyline [s] metres along. */
    fun fixAt(s: Double, speedMps: Double, finished: Boolean): SimFix {
        val i = segmentIndex(s)
        val a = points[i]; val b = points[i + 1]
        val segLen = cum[i + 1] - cum[i]
        // Guards a zero-length segment against division by zero. The clamp keeps s past totalM on
        // the last point.
        val t = if (segLen <= 0.0) 0.0 else ((s - cum[i]) / segLen).coerceIn(0.0, 1.0)
        return SimFix(
            lat = a.lat + (b.lat - a.lat) * t,
            lon = a.lon + (b.lon - a.lon) * t,
            bearingDeg = bearingDeg(a, b),
            speedMps = speedMps,
            distanceM = s,
            finished = finished,
        )
    }

    /** Index i such that s lies within segment i (cum[i] <= s < cum[i+1]); clamped to the last segment. */
    private fun segmentIndex(s: Double): Int {
        // A position at or past totalM falls through to the last segment.
        for (i in 0 until points.size - 1) if (s < cum[i + 1]) return i
        return points.size - 2
    }

    /** Distance from [s] to a position [at] along the shape; on a loop, the shorter way round. */
    private fun gapTo(s: Double, at: Double): Double {
        val direct = abs(s - at)
        if (!loop) return direct
        // On a loop the end joins the start, so a vertex just past the wrap counts as near.
        return min(direct, totalM - direct)
    }

    /**
     * Speed (m/s) at which vertex [i] may be passed: the lower cap of its two legs, pulled down toward
     * [minKmh] by how sharp the turn is (all the way at [SHARP_TURN_DEG] or more). The ends of a
     * non-looping route are passed at rest.
     */
    private fun cornerSpeed(i: Int): Double {
        if (!loop && (i == 0 || i == points.size - 1)) return 0.0  // a hard stop / start lands at rest
        // The last point repeats the first on a loop. Vertex 0 therefore takes the point before
        // the last as its predecessor, and the last vertex takes points[1] as its successor.
        val prev = points[if (i == 0) points.size - 2 else i - 1]
        val next = if (i == points.size - 1) points[1] else points[i + 1]
        // At a ping-pong turnaround prev equals next, giving 180°, so the bike slows fully to the
        // min cornering speed.
        val change = headingChangeDeg(bearingDeg(prev, points[i]), bearingDeg(points[i], next))
        val severity = (change / SHARP_TURN_DEG).coerceIn(0.0, 1.0)
        val approach = legCap[if (i == 0) legCap.size - 1 else i - 1]
        val departed = legCap[if (i > legCap.size - 1) 0 else i]
        val cornerCap = min(approach, departed)
        // Linear between the leg cap and minKmh. Example: cap 60 km/h (16.67 m/s), min 30 km/h
        // (8.33 m/s) and a 37.5° turn (severity 0.5) give 12.5 m/s. The inner min keeps a leg cap
        // below minKmh from being raised.
        return cornerCap - (cornerCap - min(minKmh / 3.6, cornerCap)) * severity
    }

    companion object {
        // 10 km/h: the slowest the player ever moves once it has set off.
        private const val MIN_MOVING_MPS = 2.7777777777777777

        private const val EARTH_M = 6_371_000.0

        /** Heading change (deg, 0..180) at or above this counts as a full slowdown to the min cornering speed. */
        const val SHARP_TURN_DEG = 75.0

        fun distanceM(a: RoutePoint, b: RoutePoint): Double {
            val dLat = rad(b.lat - a.lat); val dLon = rad(b.lon - a.lon)
            val h = sin(dLat / 2).let { it * it } +
                cos(rad(a.lat)) * cos(rad(b.lat)) * sin(dLon / 2).let { it * it }
            // Haversine great-circle distance on a spherical Earth.
            return 2 * EARTH_M * atan2(sqrt(h), sqrt(1 - h))
        }

        fun bearingDeg(a: RoutePoint, b: RoutePoint): Double {
            val dLon = rad(b.lon - a.lon)
            val y = sin(dLon) * cos(rad(b.lat))
            val x = cos(rad(a.lat)) * sin(rad(b.lat)) - sin(rad(a.lat)) * cos(rad(b.lat)) * cos(dLon)
            // Shifts atan2's −180..180 into 0 to below 360.
            return (atan2(y, x) * 180.0 / PI + 360) % 360
        }

        /** Absolute heading change from bearing [from] onto bearing [to], 0..180. */
        fun headingChangeDeg(from: Double, to: Double): Double {
            // Adding 540 keeps the operand positive for %, so the result lies in [-180, 180).
            val d = ((to - from) % 360 + 540) % 360 - 180
            return abs(d)
        }

        private fun dedupe(route: List<RoutePoint>): List<RoutePoint> {
            val out = ArrayList<RoutePoint>(route.size)
            // Compares against the last kept point, not the previous input point, so a slow creep
            // of close points still advances once the drift passes 0.5 m.
            for (p in route) if (out.isEmpty() || distanceM(out.last(), p) > 0.5) out += p
            return out
        }

        private fun rad(d: Double) = d * PI / 180.0
    }
}
