package br.com.albeto.riding

import kotlin.math.PI
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.ranges.coerceIn

/**
 * GPS-derived lean/speed math. Lean is derived from the heading turn rate:
 *
 *   lean = atan(v · ω / g)        ω = yawRate (heading turn rate, rad/s)
 */
object LeanMath {
    const val G = 9.81

    const val MAX_LEAN_DEG = 60.0

    /** Below this speed the GPS heading is not used for lean. */
    const val MIN_SPEED_MPS = 2.0

    /** Low-pass coefficient for the live lean. */
    const val ALPHA = 0.40

    /** GPS-derived lean below this many degrees reads as zero. */
    const val GPS_DEAD_ZONE_DEG = 3.0

    /** lean = atan(v·ω / g) in degrees, clamped ±[MAX_LEAN_DEG]. */
    @JvmStatic
    fun leanFromTurn(speedMps: Double, yawRateRadS: Double): Double {
        // With G positive, atan2 equals atan(v·ω/g), and the sign follows the yaw rate. At 20 m/s
        // and 0.5 rad/s: atan(10/9.81) ≈ 45.5°.
        val lean = atan2(speedMps * yawRateRadS, G) * 180 / PI
        return lean.coerceIn(-MAX_LEAN_DEG, MAX_LEAN_DEG)
    }

    /** Shortest signed delta between two headings, in (-180, 180]. */
    @JvmStatic
    fun headingDeltaDeg(from: Double, to: Double): Double {
        var delta = to - from
        // Both loops together reduce any finite difference. Exactly -180 becomes +180, so the
        // range stays half-open.
        while (delta > 180) delta -= 360
        while (delta <= -180) delta += 360
        return delta
    }

    /** Low-pass: prev + alpha·(next − prev). */
    @JvmStatic
    fun lowPass(prev: Double, next: Double, alpha: Double): Double =
        prev + alpha * (next - prev)

    /** Great-circle distance in meters (haversine, earthRadius 6371000). */
    @JvmStatic
    fun haversineM(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val q = PI / 180.0
        val dLat = (lat2 - lat1) * q
        val dLon = (lon2 - lon1) * q
        val a = sin(dLat / 2) * sin(dLat / 2) +
            cos(lat1 * q) * cos(lat2 * q) * sin(dLon / 2) * sin(dLon / 2)
        // Rounding can push sqrt(a) slightly past 1, and asin would then return NaN.
        return 2 * EARTH_RADIUS_M * asin(min(1.0, sqrt(a)))
    }

    /** Round half to +Inf (JS Math.round semantics) to signed integer degrees. */
    @JvmStatic
    fun jsRound(x: Double): Int = kotlin.math.floor(x + 0.5).toInt()

    /** Rounds to two decimals (half to even). */
    @JvmStatic
    fun twoDecimals(x: Double): Double = kotlin.math.round(x * 100.0) / 100.0

    private const val EARTH_RADIUS_M = 6_371_000.0
}
