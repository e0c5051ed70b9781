package com.albeto.aareceiver

/**
 * Kind of the next maneuver, common to both navigation message eras. The side of a turn travels
 * separately as [TurnSide], so there is one entry per movement, not per direction.
 */
enum class ManeuverType {
    UNKNOWN,
    DEPART,
    NAME_CHANGE,
    KEEP,
    SLIGHT_TURN,
    TURN,
    SHARP_TURN,
    U_TURN,
    ON_RAMP,
    OFF_RAMP,
    FORK,
    MERGE,
    ROUNDABOUT_ENTER,
    ROUNDABOUT_EXIT,
    ROUNDABOUT_ENTER_AND_EXIT,
    STRAIGHT,
    FERRY_BOAT,
    FERRY_TRAIN,
    DESTINATION,
}
