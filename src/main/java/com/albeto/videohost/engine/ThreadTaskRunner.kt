/*
 * Runs tasks one at a time on a single daemon thread started at construction, ordering them in a
 * priority queue by due time and then by enqueue sequence, so equal deadlines keep submission
 * order. Callers and the worker share the queue and the stopping flag under one lock, and every
 * change signals a condition that wakes the worker. After shutdown, new tasks are refused and
 * pending delayed tasks are dropped, but immediate tasks already queued still run before the
 * thread exits.
 */
package com.albeto.videohost.engine

import java.util.PriorityQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.math.max

/** [TaskRunner] backed by a single daemon thread. */
class ThreadTaskRunner(name: String, private val onUncaught: (Throwable) -> Unit = {}) :
  BaseTaskRunner() {
  private val lock = ReentrantLock()
  private val changed = lock.newCondition()
  private val queue = PriorityQueue<Entry>(compareBy({ it.dueNanos }, { it.sequence }))
  private var sequence = 0L
  private var stopping = false
  private val thread = Thread(::loop, name).apply {
    isDaemon = true
    start()
  }

  override fun execute(task: () -> Unit) = enqueue(0, delayed = false, task) != null

  override fun schedule(delayMs: Long, task: () -> Unit): Cancellable {
    // While stopping, a no-op handle is returned; cancelling removes the entry only if the worker
    // has not yet polled it.
    val entry = enqueue(max(0L, delayMs), delayed = true, task) ?: return Cancellable {}
    return Cancellable {
      lock.withLock { queue.remove(entry) }
    }
  }

  private fun enqueue(delayMs: Long, delayed: Boolean, task: () -> Unit): Entry? = lock.withLock {
    if (stopping) return null
    val entry = Entry(System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(delayMs), sequence++, delayed, task)
    queue.add(entry)
    changed.signalAll()
    entry
  }

  override fun isCurrentThread() = Thread.currentThread() === thread

  override fun shutdown(): Unit = lock.withLock {
    if (stopping) return
    stopping = true
    queue.removeIf(Entry::delayed)
    changed.signalAll()
  }

  private fun loop() {
    while (true) {
      val entry = nextEntry() ?: return
      try {
        entry.task()
      } catch (error: Throwable) {
        // A task failure must not end the worker thread.
        try {
          onUncaught(error)
        } catch (_: Throwable) {
          // The handler's own failure is ignored.
        }
        // Errors such as OutOfMemoryError are rethrown after reporting, which ends the worker
        // thread.
        if (error is VirtualMachineError) throw error
      }
    }
  }

  private fun nextEntry(): Entry? {
    lock.withLock {
      while (true) {
        val entry = queue.peek()
        if (entry == null) {
          if (stopping) return null
          changed.await()
          continue
        }
        val waitNanos = entry.dueNanos - System.nanoTime()
        if (waitNanos <= 0) return queue.poll()
        changed.awaitNanos(waitNanos)
      }
    }
  }

  private class Entry(
    val dueNanos: Long,
    val sequence: Long,
    val delayed: Boolean,
    val task: () -> Unit,
  )
}
