package br.com.albeto.turnbyturn.render

import br.com.albeto.turnbyturn.route.FollowerState
import br.com.albeto.turnbyturn.route.ManeuverType

/**
 * What a turn card shows: the next maneuver's arrow, the distance to it and its street.
 * A null [type] draws the card without an arrow.
 */
data class TurnScreen(
    val type: ManeuverType?,
    val distanceText: String,
    val streetText: String,
    val turnAngleDeg: Double?,
    val roundaboutExit: Int?,
) {
    companion object {
        /** The card for the follower's next maneuver; without one, no arrow and no distance. */
        fun from(state: FollowerState): TurnScreen {
            val next = state.nextManeuver
            return TurnScreen(
                type = next?.type,
                distanceText = if (next == null) "" else DistanceText.format(state.distanceToNextM),
                streetText = next?.street.orEmpty(),
                turnAngleDeg = next?.turnAngleDeg,
                roundaboutExit = next?.roundaboutExit,
            )
        }
    }
}
