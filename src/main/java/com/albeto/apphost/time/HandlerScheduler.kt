package com.albeto.apphost.time

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Production [Scheduler] backed by Android's [SystemClock.elapsedRealtime] (monotonic) and a pinned
 * [Handler]'s delayed-message queue.
 */
class HandlerScheduler(
    val handler: Handler,
) : Scheduler {
    override fun nowMs(): Long = SystemClock.elapsedRealtime()

    override fun schedule(
        delayMs: Long,
        task: () -> Unit,
    ): Cancellable {
        // A fresh Runnable per call means cancelling one job never removes another job posted with
        // the same task.
        val runnable = Runnable { task() }
        handler.postDelayed(runnable, delayMs)
        return Cancellable { handler.removeCallbacks(runnable) }
    }

    /** True when the current thread is the handler's own looper thread. */
    fun isOnThread(): Boolean = Looper.myLooper() == handler.looper

    /**
     * Runs [task] synchronously if already on the handler thread, else posts it async (caller
     * doesn't wait).
     */
    fun runOrPost(task: () -> Unit) {
        if (isOnThread()) {
            task()
        } else {
            handler.post(task)
        }
    }

    /**
     * Runs [task] on the handler thread and blocks the caller until it completes, returning
     * [fallback] on timeout or interruption. On the handler thread itself runs [task] directly
     * (no self-deadlock).
     */
    fun <T> callAndWait(
        timeoutMs: Long,
        fallback: T,
        task: () -> T,
    ): T {
        // Posting and then waiting from the handler thread would block the looper that has to run
        // the task.
        if (isOnThread()) return task()
        val latch = CountDownLatch(1)
        // On timeout the task still runs later, but the caller has already returned fallback and
        // never sees its result.
        var result: T = fallback
        handler.post {
            try {
                result = task()
            } finally {
                latch.countDown()
            }
        }
        return try {
            if (latch.await(timeoutMs, TimeUnit.MILLISECONDS)) result else fallback
        } catch (_: InterruptedException) {
            // Restores the interrupt flag so code further up the stack still sees the
            // interruption.
            Thread.currentThread().interrupt()
            fallback
        }
    }
}
