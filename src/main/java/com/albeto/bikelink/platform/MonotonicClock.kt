package com.albeto.bikelink.platform

/**
 * Monotonic millisecond clock.
 */
interface MonotonicClock {
    /**
     * Only differences between readings are meaningful; for epoch time use WallClock.
     */
    fun nowMillis(): Long
}
