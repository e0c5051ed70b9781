package com.albeto.bikelink.platform

/**
 * Threading primitives the transport layer needs from the platform: spawning a named transport thread,
 * interrupting the current thread, and building locks and blocking handoff queues.
 */
interface LinkThreads {
    /** Starts a named background thread running [body]. */
    fun start(name: String, body: () -> Unit): LinkThread

    /** Interrupts the thread currently executing the caller. */
    fun interruptCurrent()

    /** A mutual-exclusion lock. */
    fun newLock(): LinkLock

    /** A blocking handoff queue of at most [capacity] in-flight items. */
    fun <T : Any> newQueue(capacity: Int = Int.MAX_VALUE): HandoffQueue<T>
}
