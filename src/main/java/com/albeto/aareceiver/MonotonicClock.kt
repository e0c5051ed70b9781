/*
 * Injectable nanosecond time source; SYSTEM reads System.nanoTime.
 */
package com.albeto.aareceiver

fun interface MonotonicClock {
    fun nanoTime(): Long
    companion object { val SYSTEM = MonotonicClock { System.nanoTime() } }
}
