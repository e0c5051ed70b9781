package br.com.albeto.dashmap

/**
 * Decides, once per display frame, whether to ask for a fresh route: one
 * request at a time, with a bounded timeout, a stepped retry backoff, and a
 * minimum gap between off-route asks. Everything takes caller supplied time,
 * so the policy is a pure function of its inputs plus its own small state.
 */
class ReroutePolicy {
    private var pending = false
    private var failures = 0
    private var requestedAtMs = NEVER
    private var answeredAtMs = NEVER

    /** Should a route request start now? At most one in flight, ever. */
    fun shouldRequest(nowMs: Long, hasRoute: Boolean, offRoute: Boolean): Boolean {
        // A request unanswered for 30 s counts as a failure, so backoff runs from the timeout.
        if (pending) {
            if (nowMs - requestedAtMs < REQUEST_TIMEOUT_MS) return false
            // The request has timed out: count it as a failure.
            failed(nowMs)
        }
        // While on route nothing is asked, but the failure count is kept until succeeded or reset.
        if (hasRoute && !offRoute) return false
        // Backoff outranks the off-route gap. With no route and no failures this returns true on
        // every call until requested marks one pending.
        return if (failures > 0) {
            nowMs - answeredAtMs >= retryDelayMs(failures)
        } else if (hasRoute) {
            // Off route: ask again, but never more than once per interval.
            answeredAtMs == NEVER || nowMs - answeredAtMs >= MIN_GAP_MS
        } else {
            // No route yet: ask right away.
            true
        }
    }

    fun requested(nowMs: Long) {
        pending = true
        requestedAtMs = nowMs
    }

    fun succeeded(nowMs: Long) {
        pending = false
        failures = 0
        answeredAtMs = nowMs
    }

    fun failed(nowMs: Long) {
        pending = false
        failures++
        answeredAtMs = nowMs
    }

    /** Clears all history. */
    fun reset() {
        pending = false
        failures = 0
        requestedAtMs = NEVER
        answeredAtMs = NEVER
    }

    val isPending: Boolean get() = pending
    val failuresInARow: Int get() = failures

    companion object {
        const val REQUEST_TIMEOUT_MS = 30_000L
        const val MIN_GAP_MS = 8_000L
        private const val NEVER = Long.MIN_VALUE

        private val RETRY_MS = longArrayOf(3_000, 6_000, 12_000, 30_000)

        /** Backoff delay after this many failures in a row. */
        fun retryDelayMs(failures: Int): Long {
            // Failures 1, 2 and 3 wait 3, 6 and 12 s; 4 or more wait 30 s.
            val i = (failures - 1).coerceIn(0, RETRY_MS.lastIndex)
            return RETRY_MS[i]
        }
    }
}
