package com.albeto.aareceiver

/**
 * Reconnect tunables, grouped so they are read together.
 *
 *  - [connectTimeoutMs] per-attempt connect cap.
 *  - [refusedFastIntervalMs] x [refusedFastAttempts]: retry cadence after a
 *    refused connection, before falling back to [refusedSlowIntervalMs].
 *  - [sessionPauseMs]: minimum pause between session loops.
 *  - [quickRedials]: attempts right after a drop.
 *  - [slowRedialIntervalMs]: redial cadence once the quick redials are spent.
 *  - [userExitMaxReopens] / [userExitWindowMs]: bound how often a session ended
 *    by the user is reopened within the window.
 */
data class ReconnectTimings(
    val connectTimeoutMs: Int = 800,
    val refusedFastIntervalMs: Long = 2_000L,
    val refusedFastAttempts: Int = 20,
    val refusedSlowIntervalMs: Long = 30_000L,
    val sessionPauseMs: Long = 5_000L,
    val quickRedials: Int = 6,
    val slowRedialIntervalMs: Long = 30_000L,
    val userExitMaxReopens: Int = 3,
    val userExitWindowMs: Long = 120_000L,
)
