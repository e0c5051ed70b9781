package br.com.albeto.lean

import kotlin.math.sqrt

/**
 * A 3-D vector in the phone's sensor frame (m/s² for gravity, rad/s for the gyro).
 *
 * Immutable with value equality, so a zero read back from the prefs compares equal to the same
 * values, and `+=` on a `var` only needs [plus].
 */
data class Vec3(val x: Double, val y: Double, val z: Double) {
    operator fun plus(o: Vec3) = Vec3(x + o.x, y + o.y, z + o.z)
    operator fun minus(o: Vec3) = Vec3(x - o.x, y - o.y, z - o.z)
    operator fun times(k: Double) = Vec3(x * k, y * k, z * k)
    operator fun unaryMinus() = Vec3(-x, -y, -z)

    fun dot(o: Vec3): Double = x * o.x + y * o.y + z * o.z

    fun cross(o: Vec3) = Vec3(y * o.z - z * o.y, z * o.x - x * o.z, x * o.y - y * o.x)

    val norm: Double get() = sqrt(dot(this))

    /** The same direction at length 1, or null when there is no direction (zero length). */
    fun unit(): Vec3? {
        val n = norm
        return if (n == 0.0 || n.isNaN()) null else this * (1.0 / n)
    }

    companion object {
        /** The phone's unit axes: +X right, +Y top edge, +Z out of the screen. */
        val x = Vec3(1.0, 0.0, 0.0)
        val y = Vec3(0.0, 1.0, 0.0)
        val z = Vec3(0.0, 0.0, 1.0)
    }
}
