/*
 * Runs a task on the runner's worker and blocks the caller until it finishes, the timeout passes
 * or the runner refuses it.
 */
package com.albeto.videohost.engine

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Base for task runners. Concrete runners own the thread
 * or worker primitive itself.
 */
abstract class BaseTaskRunner : TaskRunner {
    override fun await(
        timeoutMs: Long,
        task: () -> Unit,
    ): Boolean {
        // Runs inline because waiting for our own thread would only block until the timeout.
        if (isCurrentThread()) {
            task()
            return true
        }

        val done = CountDownLatch(1)
        val accepted =
            execute {
                try {
                    task()
                } finally {
                    // Counting down in finally releases the waiter even if task throws.
                    done.countDown()
                }
            }
        if (!accepted) return false

        return try {
            done.await(timeoutMs, TimeUnit.MILLISECONDS)
        } catch (_: InterruptedException) {
            // Restores the interrupt flag so callers still see it.
            Thread.currentThread().interrupt()
            false
        }
    }
}
