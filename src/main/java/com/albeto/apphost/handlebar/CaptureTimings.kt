package com.albeto.apphost.handlebar

/**
 * Tunable capture timings, passed into the core so pure pieces read defaults and callers can
 * override them.
 */
data class CaptureTimings(
    val keepAliveMs: Long = 4000L,
    val reannouncePollMs: Long = 1000L,
    val reannounceSettleMs: Long = 3000L,
    val inactiveGapMs: Long = 500L,
    val reannounceGiveUpMs: Long = 90_000L,
    val calmIgnoreWindowMs: Long = 1500L,
    val calmReReadAfterWindowMs: Long = 100L,
    val calmMinRestartGapMs: Long = 3000L,
    val focusEveryNthTick: Int = 3,
    val focusQuietAfterKeyMs: Long = 2500L,
    val reclaimDelayMs: Long = 500L,
    val reclaimMinGapMs: Long = 2000L,
)
