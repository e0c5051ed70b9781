package com.albeto.aareceiver.protocol

/**
 * Guidance on/off hysteresis: [running] flips true promptly on an active
 * indication and false only once [graceNanos] elapse after an inactive one
 * without a new active indication. Clock-injected so it's unit-testable.
 */
internal class GuidanceTracker(
    private val graceNanos: Long,
    private val onChange: (Boolean) -> Unit,
) {
    /**
     * A null value means no end is pending.
     */
    private var endPendingSince: Long? = null
    var running: Boolean = false
        private set

    /** Guidance-active indication: go running and cancel any pending end. */
    fun onActive() {
        endPendingSince = null
        if (!running) {
            running = true
            onChange(true)
        }
    }

    /** OFF indication: open the grace window (the end isn't committed yet). */
    fun onInactive(nowNanos: Long) {
        // Only the first OFF while running opens the window. Repeated OFFs don't push the end
        // later, and an OFF while not running is ignored.
        if (running && endPendingSince == null) endPendingSince = nowNanos
    }

    /** Poll; commit the end once the grace expires. */
    fun tick(nowNanos: Long) {
        val since = endPendingSince
        // Example: with a 2 s grace and an OFF at 10 s, a tick at 11.9 s changes nothing and a
        // tick at 12 s commits the end.
        if (since != null && nowNanos - since >= graceNanos) {
            endPendingSince = null
            running = false
            onChange(false)
        }
    }

    /** Session ended: clear state, reporting `false` if guidance was running. */
    fun reset() {
        endPendingSince = null
        if (running) {
            running = false
            onChange(false)
        }
    }
}
