package com.albeto.apphost.time

/**
 * Monotonic time + delayed-job scheduling seam. [nowMs] is a monotonic ms timestamp (safe to
 * compare against a previously-captured [nowMs] even across the delay).
 */
interface Scheduler {
    /**
     * Compare only against earlier readings from the same scheduler, never against wall-clock
     * time.
     */
    fun nowMs(): Long

    /** Run [task] once after [delayMs], unless the returned handle is cancelled first. */
    fun schedule(
        delayMs: Long,
        task: () -> Unit,
    ): Cancellable
}
