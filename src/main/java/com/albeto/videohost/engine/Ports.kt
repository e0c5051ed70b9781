package com.albeto.videohost.engine

/**
 * Integer division truncates, so 1,999,999 ns gives 1 ms.
 */
fun MonotonicClock.nowMs(): Long = nanoTime() / 1_000_000L

/** The same reading in call form, `nowMs(clock)`, as the compositor and encoder stage use it. */
@JvmName("nowMsOf")
fun nowMs(clock: MonotonicClock): Long = clock.nowMs()
