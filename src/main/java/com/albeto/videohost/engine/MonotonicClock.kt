package com.albeto.videohost.engine

/** Monotonic clock in nanoseconds. */
fun interface MonotonicClock {
  /**
   * Only differences between readings are meaningful, because the origin is arbitrary.
   */
  fun nanoTime(): Long
}
