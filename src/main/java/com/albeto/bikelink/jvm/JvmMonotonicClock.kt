package com.albeto.bikelink.jvm

import com.albeto.bikelink.platform.MonotonicClock

/**
 * Monotonic milliseconds from the nanosecond counter: unaffected by wall-time
 * adjustments.
 */
object JvmMonotonicClock : MonotonicClock {
    /**
     * Only differences between readings are meaningful. The origin is arbitrary and may be
     * negative.
     */
    override fun nowMillis(): Long = System.nanoTime() / 1_000_000
}
