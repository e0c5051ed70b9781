package br.com.albeto.common

import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.roundToInt

/** Coarse coordinate grid. */
object GeoCoords {
    /** Grid step: 0.05° ≈ 5.6 km. */
    const val GRID_DEG = 0.05

    /** GPS fix range check. */
    @JvmStatic
    fun isValid(lat: Double, lon: Double): Boolean =
        abs(lat) <= Double.MAX_VALUE && abs(lon) <= Double.MAX_VALUE &&
            abs(lat) <= 90.0 && abs(lon) <= 180.0

    /**
     * Snaps a degree to the [GRID_DEG] grid and fixes the JVM double error
     * (e.g. 2.150000000000001e-1 -> 0.2).
     */
    @JvmStatic
    fun round(v: Double): Double {
        // Rounds half up to the nearest grid step, e.g. 0.213 / 0.05 = 4.26, + 0.5 floors to 4,
        // giving 0.2.
        val snapped = floor(v / GRID_DEG + 0.5) * GRID_DEG
        // Grid steps are whole cents, so rounding to cents only removes the floating-point
        // residue.
        return (snapped * 100.0).roundToInt() / 100.0
    }

    /** Emission format = stored value (2 decimals). */
    @JvmStatic
    fun format(v: Double): String {
        // Integer cents avoid Double.toString exponents. The sign is kept apart so -0.05 prints
        // "-0.05", not "0.05".
        var cents = (round(v) * 100.0).roundToInt()
        val sign = if (cents < 0) "-" else ""
        if (cents < 0) cents = -cents
        val fraction = (cents % 100).toString().padStart(2, '0')
        return "$sign${cents / 100}.$fraction"
    }
}
