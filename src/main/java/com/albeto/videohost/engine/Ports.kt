package com.albeto.videohost.engine

/**
 * Integer division truncates, so 1,999,999 ns gives 1 ms.
 */
fun MonotonicClock.nowMs(): Long = nanoTime() / 1_000_000L
