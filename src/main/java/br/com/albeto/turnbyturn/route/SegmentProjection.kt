package br.com.albeto.turnbyturn.route

/** A projection of a point onto a straight segment. */
data class SegmentProjection(
    /** Position along the segment as a fraction (0 = start vertex, 1 = end vertex). */
    val t: Double,
    /** Distance in meters from the input point to that closest position. */
    val distanceM: Double,
)
