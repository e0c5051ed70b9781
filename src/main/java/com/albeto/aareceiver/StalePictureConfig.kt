package com.albeto.aareceiver

/**
 * Settings for detecting a stale picture and cycling the display to recover it.
 * [silenceMs] and [asksBeforeCycle] form the timing signal, [aliveWithinMs] the
 * input-aliveness requirement, and [minCycleSpacingMs] rate-limits the cycles.
 * Disabled by default.
 */
data class StalePictureConfig(
    val enabled: Boolean = false,
    val silenceMs: Int = 20_000,
    val aliveWithinMs: Int = 6_000,
    val asksBeforeCycle: Int = 2,
    val minCycleSpacingMs: Int = 120_000,
)
