/*
 * Immutable next-maneuver record; turnNumber and turnAngle may be null.
 */
package com.albeto.aareceiver

data class NextManeuver(
    val type: ManeuverType,
    val side: TurnSide,
    val turnNumber: Int?,
    val turnAngle: Int?,
    val classicForm: Boolean,
    val rawKind: Int,
)
