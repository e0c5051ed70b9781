package br.com.albeto.sim

import kotlin.math.PI
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.sin

/**
 * Helpers for building and refining route shapes (`List<RoutePoint>`).
 */
object RouteShapes {

    /** Subdivide any leg longer than [maxLegM] into evenly spaced points. */
    fun densify(route: List<RoutePoint>, maxLegM: Double): List<RoutePoint> {
        // A single point passes through unchanged: the loop body never runs and only route.last()
        // is added.
        if (route.isEmpty()) return route
        val out = ArrayList<RoutePoint>(route.size * 2)
        for (i in 0 until route.size - 1) {
            val a = route[i]; val b = route[i + 1]
            out += a
            // n is the number of sub-legs. Example: a 250 m leg with maxLegM 100 gives n = 3, with
            // points at 1/3 and 2/3, about 83 m apart. A leg of maxLegM or less gets no extra
            // points.
            val n = ceil(RoutePlayer.distanceM(a, b) / maxLegM).toInt()
            for (k in 1 until n) {
                // Interpolates linearly in lat/lon rather than along the great circle.
                val t = k.toDouble() / n
                // Inherit the leg's limit so a mid-leg vertex doesn't fall back to the player's default.
                out += RoutePoint(lat = a.lat + (b.lat - a.lat) * t, lon = a.lon + (b.lon - a.lon) * t, maxKmh = a.maxKmh)
            }
        }
        out += route.last()
        return out
    }

    /**
     * A roundabout as a polyline: an arc of a circle of [radiusM] centred on ([lat], [lon]), swept
     * from [fromDeg] to [toDeg] (degrees counterclockwise from east) in steps of [stepDeg]. Every
     * point carries [capKmh] as its speed limit.
     */
    fun roundabout(
        lat: Double, lon: Double, radiusM: Double,
        fromDeg: Double, toDeg: Double, stepDeg: Double,
        capKmh: Double? = 30.0,
    ): List<RoutePoint> {
        val out = ArrayList<RoutePoint>()
        // radius in degrees of latitude; a degree of longitude shrinks by the cosine of the latitude
        val mLat = radiusM / 111_320.0
        val mLon = mLat / cos(lat * PI / 180.0)
        var a = fromDeg
        // The epsilon keeps toDeg itself despite float build-up: 0..90 in 30° steps gives 4
        // points. fromDeg > toDeg gives an empty list.
        while (a <= toDeg + 1e-9) {
            val rad = a * PI / 180.0
            out += RoutePoint(lat + mLat * sin(rad), lon + mLon * cos(rad), capKmh)
            a += stepDeg
        }
        return out
    }
}
