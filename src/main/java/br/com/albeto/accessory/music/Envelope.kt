/*
 * Smooths a level toward each new target with exponential attack and release, rising with the
 * short time constant and falling with the long one.
 */
package br.com.albeto.accessory.music

import kotlin.math.exp
import kotlin.math.max

class Envelope(private val attackMs: Double = 15.0, private val releaseMs: Double = 180.0) {
    private var value = 0.0
    private var lastMs: Long? = null

    fun follow(target: Double, nowMs: Long): Double {
        val previous = lastMs
        lastMs = nowMs
        if (previous == null) {
            value = target
            return target
        }
        val elapsed = max(0L, nowMs - previous).toDouble()
        val tau = if (target > value) attackMs else releaseMs
        // Example: 15 ms elapsed during attack moves the value about 63% of the gap, since 1 -
        // e^-1 is about 0.632.
        value += (target - value) * (1.0 - exp(-elapsed / tau))
        return value
    }

    fun kick(v: Double) {
        if (v > value) value = v
    }

    fun reset() {
        value = 0.0
        lastMs = null
    }
}
