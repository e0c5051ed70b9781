/*
 * Holds protocol timeouts, attempt counts and intervals, rejects a negative ping interval, and
 * picks the idle limit from whether pings are enabled and answered.
 */
package com.albeto.aareceiver

data class ProtocolTimings(
    val versionResponseTimeoutMs: Int = 2_000,
    val versionAttempts: Int = 3,
    val versionOverallTimeoutMs: Int = 10_000,
    val tlsFrameTimeoutMs: Int = 2_000,
    val tlsOverallTimeoutMs: Int = 15_000,
    val idleTimeoutMs: Int = 15_000,
    val frameCompletionTimeoutMs: Int = 10_000,
    val localShutdownLingerMs: Int = 150,
    val peerShutdownLingerMs: Int = 500,
    val focusCycleGapMs: Int = 100,
    val guidanceEndGraceMs: Int = 3_000,
    val tickMs: Int = 50,
    val microphoneSendWaitMs: Int = 20,
    val pingIntervalMs: Int = 2_000,
    val unansweredPingIdleTimeoutMs: Int = 60_000,
) {
    init {
        require(pingIntervalMs >= 0) { "pingIntervalMs must not be negative" }
    }

    /**
     * With defaults, an unanswered ping gives max(15000, 60000) = 60000 ms; a zero interval or an
     * answered ping gives 15000 ms.
     */
    fun idleLimitMs(pingAnswered: Boolean): Int = if (pingIntervalMs > 0 && !pingAnswered) {
        maxOf(idleTimeoutMs, unansweredPingIdleTimeoutMs)
    } else {
        idleTimeoutMs
    }
}
