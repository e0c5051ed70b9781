package com.albeto.apphost.time

/**
 * Cancellation handle for the delayed jobs and registrations this library hands out.
 */
fun interface Cancellable {
    /**
     * Implementations in this package can be cancelled more than once without throwing.
     */
    fun cancel()
}
