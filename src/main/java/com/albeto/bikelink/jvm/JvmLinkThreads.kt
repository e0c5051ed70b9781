/*
 * Adapts JVM threading to the link's platform seam, so the portable core can start threads, hand
 * items between them, lock and interrupt without touching java.util.concurrent types. Blocking
 * queue waits rethrow InterruptedException as WaitInterruptedException.
 */
package com.albeto.bikelink.jvm

import com.albeto.bikelink.platform.HandoffQueue
import com.albeto.bikelink.platform.LinkLock
import com.albeto.bikelink.platform.LinkThread
import com.albeto.bikelink.platform.LinkThreads
import com.albeto.bikelink.platform.WaitInterruptedException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.thread

/**
 * The JVM [LinkThreads] seam: named daemon threads, a blocking hand-off queue, a
 * [ReentrantLock]-backed lock, and the interrupt flag.
 */
object JvmLinkThreads : LinkThreads {
    /**
     * Daemon threads never keep the JVM alive at exit, and the thread starts running body
     * immediately.
     */
    override fun start(name: String, body: () -> Unit): LinkThread = JvmThread(thread(name = name, isDaemon = true, block = body))

    /**
     * LinkedBlockingQueue requires capacity to be positive; the one-argument offer returns false
     * instead of blocking when full.
     */
    override fun <T : Any> newQueue(capacity: Int): HandoffQueue<T> = JvmQueue(LinkedBlockingQueue(capacity))

    override fun newLock(): LinkLock = JvmLock()

    override fun interruptCurrent() {
        Thread.currentThread().interrupt()
    }

    private class JvmThread(private val thread: Thread) : LinkThread {
        override fun isCurrent(): Boolean = Thread.currentThread() === thread

        override fun join(timeoutMillis: Long) {
            // Returns after the timeout even if the thread is still running, and Java treats 0 as
            // waiting forever.
            thread.join(timeoutMillis)
        }
    }

    private class JvmLock : LinkLock {
        private val lock = ReentrantLock()

        override fun lock() {
            // Reentrant, so the holding thread may lock again but must unlock as many times.
            lock.lock()
        }

        override fun unlock() {
            lock.unlock()
        }
    }

    private class JvmQueue<T : Any>(private val queue: LinkedBlockingQueue<T>) : HandoffQueue<T> {
        override fun offer(item: T): Boolean = queue.offer(item)

        override fun offer(item: T, timeoutMillis: Long): Boolean = try {
            queue.offer(item, timeoutMillis, TimeUnit.MILLISECONDS)
        } catch (e: InterruptedException) {
            throw WaitInterruptedException()
        }

        /**
         * Returns null if nothing arrives within the timeout.
         */
        override fun poll(timeoutMillis: Long): T? = try {
            queue.poll(timeoutMillis, TimeUnit.MILLISECONDS)
        } catch (e: InterruptedException) {
            throw WaitInterruptedException()
        }

        override fun take(): T = try {
            queue.take()
        } catch (e: InterruptedException) {
            throw WaitInterruptedException()
        }

        override fun clear() {
            queue.clear()
        }
    }
}
