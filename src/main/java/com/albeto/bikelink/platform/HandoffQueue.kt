package com.albeto.bikelink.platform

/** A blocking handoff queue between transport threads. */
interface HandoffQueue<T> {

    /** Enqueues, waiting up to [timeoutMillis]. Returns `false` if the item could not be enqueued. */
    fun offer(item: T, timeoutMillis: Long): Boolean

    /** Enqueues without blocking; returns `false` if full. */
    fun offer(item: T): Boolean

    /** Dequeues, blocking until an item arrives. */
    fun take(): T

    /** Dequeues, waiting up to [timeoutMillis]; returns `null` on timeout. */
    fun poll(timeoutMillis: Long): T?

    fun clear()
}
