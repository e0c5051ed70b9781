package com.albeto.apphost.wifi

/**
 * Every number in the Wi-Fi policy.
 */
data class WifiTimings(
    /** Time-out of the first request. */
    val firstTimeoutMs: Int = 90_000,
    /** Time-out of later requests. */
    val laterTimeoutMs: Int = 12_000,

    val waitBeforeFirstAcquisitionMs: Long = 4_000,
    val firstRetryAfterLossMs: Long = 300,
    val retryStepMs: Long = 2_500,
    val retryCapMs: Long = 15_000,

    /** Shorter than this means the system refused the request immediately. */
    val immediateThresholdMs: Long = 2_000,
    val immediateLadderMs: List<Long> = listOf(4_000, 8_000, 15_000, 30_000),

    /** Recheck interval while Wi-Fi is switched off. */
    val wifiOffRecheckMs: Long = 30_000,

    /** Delay before checking the default network. */
    val defaultNetworkCheckDelayMs: Long = 5_000
) {
    init {
        // Zero or negative request time-outs are rejected when the timings are built.
        require(firstTimeoutMs > 0 && laterTimeoutMs > 0) { "a request time-out is mandatory" }
        // An empty ladder would make WifiRules.waitAfterEndingMs read index -1 after an immediate
        // refusal.
        require(immediateLadderMs.isNotEmpty()) { "the immediate-refusal ladder cannot be empty" }
    }
}
