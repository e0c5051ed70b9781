package com.albeto.bikelink.platform

/**
 * A wall-clock reading with the full calendar year and local month/day/time.
 */
data class LocalTimestamp(
    val year: Int,
    val month: Int,
    val day: Int,
    val hour: Int,
    val minute: Int,
    val second: Int,
    val millis: Int
)
