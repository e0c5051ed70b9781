/*
 * Holds tuning thresholds and counts as an immutable data class. Every field has a default, so
 * callers can override just the values they need through named arguments or copy().
 */
package br.com.albeto.turnbyturn.route

data class FollowerConfig(
    val offRouteDistanceM: Double = 40.0,
    val accuracyFactor: Double = 1.5,
    val offRouteDistanceCapM: Double = 80.0,
    val offRouteFixes: Int = 3,
    val offRouteMinMs: Long = 4_000,
    val onRouteDistanceM: Double = 25.0,
    val onRouteFixes: Int = 2,
    val maxAccuracyM: Double = 100.0,
    val headingMinSpeedMps: Double = 4.0,
    val headingToleranceDeg: Double = 100.0,
    val wrongWayDeg: Double = 135.0,
    val maxBacktrackM: Double = 50.0,
    val maxLookaheadM: Double = 600.0,
    val passMarginM: Double = 8.0,
    val arrivalDistanceM: Double = 25.0,
    val thenWithinM: Double = 150.0,
)
