package com.albeto.bikelink.platform

/** A background transport thread that can be joined and queried for whether it is the caller's own. */
interface LinkThread {
    @Throws(InterruptedException::class)
    fun join(timeoutMillis: Long)
    /**
     * Lets callers avoid joining this thread from inside itself.
     */
    fun isCurrent(): Boolean
}
