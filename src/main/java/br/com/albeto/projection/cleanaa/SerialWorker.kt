package br.com.albeto.projection.cleanaa

import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/** One serial daemon executor whose tasks are guarded, so a throw is logged
 *  instead of lost. */
internal class SerialWorker(
    private val name: String,
    private val log: (String) -> Unit,
) {
    /**
     * One thread runs tasks in post order. The daemon flag keeps it from holding the process
     * alive.
     */
    private val executor: ScheduledExecutorService =
        Executors.newSingleThreadScheduledExecutor { runnable ->
            Thread(runnable, name).apply { isDaemon = true }
        }

    @Volatile private var closed = false

    fun post(
        what: String,
        task: () -> Unit,
    ) {
        // After close, posts are dropped silently.
        if (closed) return
        try {
            executor.execute { runGuarded(what, task) }
        } catch (e: RejectedExecutionException) {
            // Shutdown raced the post; nothing left to run on.
        }
    }

    /** Every task runs under runGuarded for its whole lifetime; a throw is
     *  logged by class name and the schedule survives. */
    fun every(
        periodMs: Long,
        what: String,
        task: () -> Unit,
    ): ScheduledFuture<*>? {
        if (closed) return null
        return try {
            // The first run comes periodMs after scheduling. Each later run starts periodMs after
            // the previous one ends. Null means closed or rejected.
            executor.scheduleWithFixedDelay({ runGuarded(what, task) }, periodMs, periodMs, TimeUnit.MILLISECONDS)
        } catch (e: RejectedExecutionException) {
            null
        }
    }

    private fun runGuarded(
        what: String,
        task: () -> Unit,
    ) {
        // Tasks already queued when close is called return here without running.
        if (closed) return
        try {
            task()
        } catch (e: Exception) {
            log("[AA] $what failed: ${e.javaClass.simpleName}")
        }
    }

    fun close() {
        // The flag is set first, so any queued task that still starts exits at once.
        closed = true
        executor.shutdownNow()
    }
}
