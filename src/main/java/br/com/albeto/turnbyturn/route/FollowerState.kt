/*
 * Bundles one snapshot of route-following results as an immutable data class; the maneuvers and
 * off-route reason may be null.
 */
package br.com.albeto.turnbyturn.route

data class FollowerState(
    val progressM: Double,
    val remainingM: Double,
    val nextManeuver: Maneuver?,
    val nextManeuverOrdinal: Int,
    val distanceToNextM: Double,
    val thenManeuver: Maneuver?,
    val crossTrackM: Double,
    val offRoute: Boolean,
    val offRouteReason: OffRouteReason?,
    val arrived: Boolean,
    val fixIgnored: Boolean,
)
