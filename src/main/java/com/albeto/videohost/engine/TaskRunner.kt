package com.albeto.videohost.engine

/**
 * A serial task executor with monotonic delayed scheduling.
 */
interface TaskRunner {
  /**
   * Returns false when the task was not queued, for example after shutdown.
   */
  fun execute(task: () -> Unit): Boolean

  fun schedule(delayMs: Long, task: () -> Unit): Cancellable

  fun isCurrentThread(): Boolean

  fun shutdown()

  /** Runs [task] and waits up to [timeoutMs] for it. */
  fun await(timeoutMs: Long, task: () -> Unit): Boolean
}
