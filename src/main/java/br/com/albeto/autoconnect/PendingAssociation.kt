package br.com.albeto.autoconnect

import java.util.concurrent.atomic.AtomicReference

/**
 * Latch for the one companion-device association request in flight. The request object is
 * opaque; [cancel] is called on a previous, different request when [begin] replaces it.
 */
class PendingAssociation<T : Any>(private val cancel: (T) -> Unit) {
    private val current = AtomicReference<T?>(null)

    /** True while a request is latched. */
    val isPending: Boolean get() = current.get() != null

    /** Latches [request] as the one in flight, cancelling a DIFFERENT request still latched. */
    fun begin(request: T) {
        // The swap is atomic, so each of two racing begin() calls cancels at most the request it
        // displaced.
        val stale = current.getAndSet(request)
        // Identity check: beginning the same request again must not cancel it.
        if (stale != null && stale !== request) {
            // A failing cancel is ignored; the new request stays latched either way.
            try {
                cancel(stale)
            } catch (e: Exception) {
            }
        }
    }

    /** The latched request, left in place. */
    fun peek(): T? = current.get()

    /** Takes and clears the latched request. */
    fun take(): T? = current.getAndSet(null)

    /** Clears the latch only if [request] is still the latched one. */
    fun takeIf(request: T) = current.compareAndSet(request, null)
}
