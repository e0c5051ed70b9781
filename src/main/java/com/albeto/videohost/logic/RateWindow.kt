package com.albeto.videohost.logic

/**
 * Counts events and reports one rate per [windowMs] of [onEvent] calls.
 *
 * The first window's rate is discarded. No clocks — the caller owns the
 * timestamps.
 */
class RateWindow(private val windowMs: Long = 1_000L) {
    private var windowStartMs: Long? = null
    private var count = 0
    private var firstWindowDone = false

    /** The window's hertz when [nowMs] closes one (after the first window), else null. */
    fun onEvent(nowMs: Long): Double? {
        val start = windowStartMs
        if (start == null) {
            // The first event only opens the window and is not counted.
            windowStartMs = nowMs
            count = 0
            return null
        }
        count += 1
        val elapsed = nowMs - start
        if (elapsed < windowMs) return null
        // For example, 30 events closing after 1000 ms give 30 Hz. The closing event is counted,
        // and it opens the next window.
        val hz = count * 1_000.0 / elapsed
        windowStartMs = nowMs
        count = 0
        // The first complete window is measured but discarded.
        if (!firstWindowDone) {
            firstWindowDone = true
            return null
        }
        return hz
    }
}
