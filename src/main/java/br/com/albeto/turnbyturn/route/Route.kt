package br.com.albeto.turnbyturn.route

/**
 * The calculated route: the point sequence (the route itself) and the maneuvers,
 * all ordered by index along the point sequence.
 */
class Route(points: List<GeoPoint>, maneuvers: List<Maneuver>) {

    /**
     * Copied, so later changes to the caller's list do not change the route.
     */
    val points: List<GeoPoint> = points.toList()

    /** Ordered by pointIndex. */
    val maneuvers: List<Maneuver> = maneuvers.sortedBy { it.pointIndex }

    /** Cumulative distance in meters from the start to each point: `cumulativeM[i]`. */
    val cumulativeM: DoubleArray = DoubleArray(this.points.size).also { c ->
        for (i in 1 until this.points.size) {
            // cumulativeM[0] stays 0. Example: legs of 10 m and 15 m give [0, 10, 25].
            c[i] = c[i - 1] + Geo.distanceM(this.points[i - 1], this.points[i])
        }
    }

    val lengthM: Double get() = cumulativeM[cumulativeM.lastIndex]

    /**
     * Property initializers run first, so cumulativeM is already built when these checks run.
     */
    init {
        require(this.points.size >= 2) { "route needs at least 2 points, got ${this.points.size}" }
        this.maneuvers.forEach {
            require(it.pointIndex in this.points.indices) {
                "maneuver index ${it.pointIndex} outside 0..${this.points.lastIndex}"
            }
        }
    }

    /** Distance along the route (meters from the start) at a maneuver's point. */
    fun distanceAlongM(m: Maneuver): Double = cumulativeM[m.pointIndex]

    /** Geographic point at a distance along (by interpolation). */
    fun pointAt(distanceM: Double): GeoPoint {
        // Clamping keeps distanceM strictly inside (0, lengthM), so the search below always finds
        // a segment.
        if (distanceM <= 0.0) return points.first()
        if (distanceM >= lengthM) return points.last()
        // cumulativeM is monotone → binary search for the segment
        var lo = 0; var hi = cumulativeM.lastIndex
        // Loop invariant: cumulativeM[lo] <= distanceM < cumulativeM[hi].
        while (hi - lo > 1) {
            val mid = (lo + hi) ushr 1
            if (cumulativeM[mid] <= distanceM) lo = mid else hi = mid
        }
        val seg = cumulativeM[hi] - cumulativeM[lo]
        // Example: lo is at 100 m, hi is at 150 m and distanceM is 120 m, so t = 0.4. A
        // zero-length segment gives t = 0.
        val t = if (seg <= 0.0) 0.0 else (distanceM - cumulativeM[lo]) / seg
        return Geo.lerp(points[lo], points[hi], t)
    }
}
