package br.com.albeto.turnbyturn.render

import kotlin.math.floor

/**
 * Distance label: meters rounded to 10 m below 95 m and to 50 m below 975 m,
 * km with one decimal (comma) below 9.95 km, whole km above.
 */
object DistanceText {
    fun format(meters: Double): String {
        // NaN and negative distances show as 0 m.
        val m = if (meters.isNaN() || meters < 0) 0.0 else meters
        return when {
            // Each bound is where rounding would reach the next unit: 95 m would show as 100 m.
            m < 95.0 -> "${roundTo(m, 10)} m"
            m < 975.0 -> "${roundTo(m, 50)} m"
            m < 9950.0 -> {
                // Example: 1250 m gives 13, shown as "1,3 km"; 2000 m shows "2 km".
                val hundreds = floor(m / 100.0 + 0.5).toLong() // km*10, rounded
                val whole = hundreds / 10
                val tenth = hundreds % 10
                if (tenth == 0L) "$whole km" else "$whole,$tenth km"
            }
            else -> "${floor(m / 1000.0 + 0.5).toLong()} km"
        }
    }

    /**
     * Halves round up: 45 at step 10 gives 50.
     */
    private fun roundTo(m: Double, step: Int): Long = floor(m / step + 0.5).toLong() * step
}
