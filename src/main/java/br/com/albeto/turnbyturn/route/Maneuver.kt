package br.com.albeto.turnbyturn.route

/**
 * A point in the route where an action is taken. [pointIndex] is the index of the shape
 * vertex at which the maneuver happens (including a waypoint crossing).
 *
 * [turnAngleDeg] is the signed delta between the bearings before and after the vertex
 * (>0 right, <0 left, ~0 straight), independent of driving side.
 *
 * [roundaboutExit] is the OSRM exit number (1..n) for [ManeuverType.ROUNDABOUT]. Null when the
 * maneuver is not a roundabout or OSRM didn't provide an exit.
 */
data class Maneuver(
    val pointIndex: Int,
    val type: ManeuverType,
    val street: String = "",
    val instruction: String? = null,
    val roundaboutExit: Int? = null,
    val turnAngleDeg: Double? = null,
)
