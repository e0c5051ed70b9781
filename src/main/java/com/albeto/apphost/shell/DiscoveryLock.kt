package com.albeto.apphost.shell

/**
 * Holds a [ShellLock] for the duration of discovery: acquired when the first
 * attempt begins, released when the last one ends. Ref-counted by discovery
 * attempts, so overlapping attempts keep the lock until *all* finish.
 *
 * The caller decides what counts as "discovery". Thread-safe; failures of
 * the underlying lock are reported through [onError].
 */
class DiscoveryLock(
    private val lock: ShellLock,
    private val onError: (String) -> Unit = {},
) {
    // Guarded by this; counts overlapping attempts.
    private var depth = 0

    /** Whether any discovery attempt is in progress. */
    val isHeld: Boolean get() = synchronized(this) { depth > 0 }

    /** Acquire if this is the first concurrent discovery attempt. */
    fun begin() {
        synchronized(this) {
            depth += 1
            // Acquires only on the 0 → 1 step. A failed acquire is reported but still counted, so
            // the matching end balances it.
            if (depth == 1) {
                try {
                    lock.acquire()
                } catch (e: Exception) {
                    onError("${e.javaClass.simpleName}: ${e.message ?: "no message"}")
                }
            }
        }
    }

    /** Release when the last discovery attempt finishes. Extra calls are no-ops. */
    fun end() {
        synchronized(this) {
            // An unmatched end is ignored, so depth never goes negative.
            if (depth == 0) return
            depth -= 1
            if (depth == 0) {
                try {
                    // Checking isHeld avoids releasing a lock whose acquire failed.
                    if (lock.isHeld) lock.release()
                } catch (e: Exception) {
                    onError("${e.javaClass.simpleName}: ${e.message ?: "no message"}")
                }
            }
        }
    }

    /**
     * Run [discovery] holding the lock for exactly its duration — acquired
     * before it, released after it completes or throws. Convenience over
     * [begin]/[end].
     */
    fun <T> during(discovery: () -> T): T {
        begin()
        try {
            return discovery()
        } finally {
            end()
        }
    }
}
