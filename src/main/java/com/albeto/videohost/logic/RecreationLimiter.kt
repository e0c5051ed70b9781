package com.albeto.videohost.logic

/**
 * Rate guard for expensive display recreation. A recreation at least this old
 * may run immediately; closer requests wait for the remainder of the interval.
 */
object RecreationLimiter {
    const val MIN_INTERVAL_MS = 3_000L

    fun delayMs(nowMs: Long, lastRecreationAtMs: Long?): Long {
        // With no recreation on record, a recreation may run immediately.
        val last = lastRecreationAtMs ?: return 0
        val readyAt = last + MIN_INTERVAL_MS
        // For example, a last recreation at 10000 with now at 11200 waits 1800 ms.
        return if (nowMs >= readyAt) 0 else readyAt - nowMs
    }
}
