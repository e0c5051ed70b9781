package com.albeto.bikelink.session

import kotlin.math.max
import kotlin.math.min

/**
 * Every interval, timeout and backoff constant of the link session, in
 * milliseconds. Centralised here so the whole timing story can be read - and
 * scaled - in one place.
 */
public data class LinkTimings(
    // ---- Heartbeats ----
    val heartbeatIntervalMs: Long = 2_000,
    val heartbeatInitialDelayMs: Long = 2_000,

    // ---- Probe ----
    val probeConnectTimeoutMs: Long = 3_000,
    val probeReplyTimeoutMs: Long = 5_000,
    // Pause step between probe tries.
    public val probeRetryPauseStepMs: Long = 750,
    public val probeTriesPerAttempt: Int = 2,

    // ---- Dial-back ----
    public val dialBackTimeoutMs: Long = 2_500,

    // ---- Post-drop rejoin ladder ----
    // Delay before reconnect attempt n is min(base + step * n, max).
    public val reconnectBaseDelayMs: Long = 500,
    public val reconnectStepMs: Long = 500,
    public val reconnectMaxDelayMs: Long = 4_000,
    public val maxReconnectAttempts: Int = 20,

    // ---- Negotiation / teardown ----
    public val discoveryTimeoutMs: Long = 12_000,
    public val negotiationTimeoutMs: Long = 10_000,
    public val teardownGraceMs: Long = 2_000,

    // ---- Idle frame re-send ----
    public val idleFrameResendMs: Long = 1_000,

    // ---- Loops ----
    public val framePollIntervalMs: Long = 5,
    public val tickIntervalMs: Long = 20,

    // ---- Stream silence ----
    public val streamSilenceTimeoutMs: Long = 30_000,

    // ---- Video watchdog ----
    public val noVideoWarningMs: Long = 2_000,
    public val videoStallWarningMs: Long = 5_000,

    // ---- Diagnostics ----
    // Period of the pull-rate report.
    public val pullRateReportMs: Long = 5_000,
) {
    /**
     * Reconnect delay for retry [attempt]: base + step * attempt, capped at
     * [reconnectMaxDelayMs].
     */
    public fun reconnectDelayMs(attempt: Int): Long = min(
        (reconnectBaseDelayMs + reconnectStepMs * attempt),
        reconnectMaxDelayMs,
    )

    /**
     * These timings with every interval multiplied by [factor] (at least 1 ms
     * each). Counts (tries per attempt, max attempts) and the loop intervals
     * (frame poll, tick) stay as they are.
     */
    public fun scaled(factor: Double): LinkTimings {
        // toLong truncates toward zero, and the floor of 1 keeps a scaled interval from becoming 0
        // or negative. Factor 1.5 turns 750 into 1_125, while factor 0.0001 turns 2_000 into 0.2,
        // which truncates to 0 and is clamped to 1. A NaN product converts to 0, so it also yields
        // 1.
        fun scaleMs(value: Long) = max(1L, (value * factor).toLong())
        // copy keeps every field not named below, which is why the counts and the frame-poll and
        // tick intervals stay unscaled. Base, step and cap scale together, so at factor 2 the
        // rejoin ladder runs 1_000, 2_000, 3_000 and so on, capped at 8_000.
        return copy(
            heartbeatIntervalMs = scaleMs(heartbeatIntervalMs),
            heartbeatInitialDelayMs = scaleMs(heartbeatInitialDelayMs),
            probeConnectTimeoutMs = scaleMs(probeConnectTimeoutMs),
            probeReplyTimeoutMs = scaleMs(probeReplyTimeoutMs),
            probeRetryPauseStepMs = scaleMs(probeRetryPauseStepMs),
            dialBackTimeoutMs = scaleMs(dialBackTimeoutMs),
            reconnectBaseDelayMs = scaleMs(reconnectBaseDelayMs),
            reconnectStepMs = scaleMs(reconnectStepMs),
            reconnectMaxDelayMs = scaleMs(reconnectMaxDelayMs),
            discoveryTimeoutMs = scaleMs(discoveryTimeoutMs),
            negotiationTimeoutMs = scaleMs(negotiationTimeoutMs),
            teardownGraceMs = scaleMs(teardownGraceMs),
            idleFrameResendMs = scaleMs(idleFrameResendMs),
            streamSilenceTimeoutMs = scaleMs(streamSilenceTimeoutMs),
            noVideoWarningMs = scaleMs(noVideoWarningMs),
            videoStallWarningMs = scaleMs(videoStallWarningMs),
            pullRateReportMs = scaleMs(pullRateReportMs),
        )
    }
}
