package com.albeto.apphost.handlebar

/** Focus-style cadences. */
internal object FocusRules {
    /**
     * Whether focus-style should re-request focus this tick. Every Nth tick, but only once no key
     * has arrived for [CaptureTimings.focusQuietAfterKeyMs].
     */
    fun shouldRerequest(
        tick: Int,
        nowMs: Long,
        lastKeyMs: Long?,
        timings: CaptureTimings = CaptureTimings(),
    ): Boolean {
        // Ticks at or below 0 never fire; with N=3, ticks 3, 6, 9 qualify.
        if (tick <= 0 || tick % timings.focusEveryNthTick != 0) return false
        // Strictly greater: a key exactly 2500 ms ago still blocks the re-request.
        return lastKeyMs == null || nowMs - lastKeyMs > timings.focusQuietAfterKeyMs
    }
}
