package com.albeto.aareceiver

/**
 * Tunables for video stall recovery, disabled by default.
 */
data class VideoRecoveryConfig(
    val enabled: Boolean = false,
    val inputFreshMs: Int = 1_000,
    val stallMs: Int = 3_000,
    val giveUpMs: Int = 20_000,
    val minActionSpacingMs: Int = 5_000,
)
