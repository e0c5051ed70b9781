/*
 * Holds one rider-arrow state that RiderMotion computes for drawing.
 */
package br.com.albeto.dashmap

import br.com.albeto.turnbyturn.route.GeoPoint

/**
 * Only position and heading are blended; speed always comes straight from the target.
 */
data class RiderPose(
    val point: GeoPoint,
    val headingDeg: Double,
    val speedMps: Double,
)
