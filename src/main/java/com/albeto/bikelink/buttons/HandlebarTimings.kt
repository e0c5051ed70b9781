/*
 * Default thresholds, in milliseconds and presses, for grouping handlebar button presses.
 */
package com.albeto.bikelink.buttons

data class HandlebarTimings(
    val decideAfterMs: Long = 450,
    val duplicateWithinMs: Long = 100,
    val maxPresses: Int = 3,
)
