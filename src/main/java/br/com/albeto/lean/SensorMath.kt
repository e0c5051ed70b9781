/*
 * Stateless helpers for lean angles, speed weighting, a dead zone and a first-order low-pass
 * filter.
 */
package br.com.albeto.lean

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2

/** Matemática pura de lean, peso e filtros. */
object SensorMath {
    const val G = 9.81
    const val MAX_DEG = 60.0
    private const val RAD = 180.0 / PI

    @JvmStatic
    fun rollFromGravity(cal: Calibration, gravity: Vec3): Double {
        val f = cal.forward
        // Removes the forward component from up and from gravity, so roll is measured only around
        // the forward axis.
        val horiz = cal.up - f * cal.up.dot(f)
        val g = gravity - f * gravity.dot(f)
        if (horiz.norm < 1e-6 || g.norm < 1e-6) return 0.0
        // atan2 of cross·forward against dot gives a signed angle, which is negated and clamped to
        // ±60°.
        val a = atan2(horiz.cross(g).dot(f), horiz.dot(g))
        return (-a * RAD).coerceIn(-MAX_DEG, MAX_DEG)
    }

    @JvmStatic
    fun leanFromGyro(
        cal: Calibration,
        gyroRadS: Vec3,
        speedMps: Double,
        minSpeedMps: Double = 2.0,
    ): Double {
        if (speedMps < minSpeedMps) return 0.0
        // Example: 10 m/s with 0.49 rad/s about up gives a ratio of about 0.5 and a lean of about
        // -30°.
        val ratio = (speedMps * gyroRadS.dot(cal.up) / G).coerceIn(-1.0, 1.0)
        return (-kotlin.math.asin(ratio) * RAD).coerceIn(-MAX_DEG, MAX_DEG)
    }

    @JvmStatic
    fun turnWeight(speedMps: Double, from: Double = 2.0, to: Double = 5.0): Double = when {
        speedMps <= from -> 0.0
        speedMps >= to -> 1.0
        else -> (speedMps - from) / (to - from)
    }

    @JvmStatic
    fun deadZone(degrees: Double, limit: Double): Double = if (abs(degrees) < limit) 0.0 else degrees

    @JvmStatic
    fun lowPass(previous: Double, next: Double, dtSeconds: Double, tauSeconds: Double): Double {
        if (dtSeconds <= 0.0) return previous
        // k = dt / (tau + dt); dt 0.01 and tau 0.25 give k ≈ 0.038.
        return previous + (dtSeconds / (tauSeconds + dtSeconds)) * (next - previous)
    }
}
