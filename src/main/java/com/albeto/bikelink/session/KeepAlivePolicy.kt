package com.albeto.bikelink.session

/** TCP keepalive tuning for sessions. */
data class KeepAlivePolicy(
    val idleSeconds: Int = 10,
    val intervalSeconds: Int = 5,
    val probes: Int = 4,
    val unacknowledgedDataLimitMs: Int = 30_000,
)
