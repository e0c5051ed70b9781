/*
 * Immutable maneuver distance record whose four fields are all nullable.
 */
package com.albeto.aareceiver

data class ManeuverDistance(
    val meters: Int?,
    val seconds: Long?,
    val displayValueMilli: Int?,
    val displayUnit: Int?,
)
