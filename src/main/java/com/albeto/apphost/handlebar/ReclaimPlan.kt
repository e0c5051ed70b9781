package com.albeto.apphost.handlebar

/**
 * ReclaimRule.onLost sets delayMs to the minimum gap when report is false.
 */
data class ReclaimPlan(
    /** When to run the reclaim, relative to the loss. */
    val delayMs: Long,
    /** Whether the run should report to the host. */
    val report: Boolean,
)
