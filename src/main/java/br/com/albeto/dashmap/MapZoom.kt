package br.com.albeto.dashmap

/**
 * Chooses the zoom band from speed, with hysteresis so the scale never flips
 * back and forth at a band boundary.
 */
class MapZoom {
    private var level = 0

    /** Zoom in when slow, out when fast. Null or NaN speed keeps the current level. */
    fun metersPerPixel(speedMps: Double?): Double {
        if (speedMps != null && !speedMps.isNaN()) {
            // Both loops can cross several bands in one call: 30 m/s from level 0 goes straight to
            // 4.2 m/px. A speed of 15 m/s keeps level 0 or 1, whichever it had.
            while (level < UP_MPS.size && speedMps >= UP_MPS[level]) level++
            while (level > 0 && speedMps < DOWN_MPS[level - 1]) level--
        }
        return METERS_PER_PIXEL[level]
    }

    fun reset() {
        level = 0
    }

    companion object {
        val METERS_PER_PIXEL = doubleArrayOf(1.5, 2.6, 4.2)

        /** Up into the next band at these speeds (about 60 and 100 km/h). */
        private val UP_MPS = doubleArrayOf(16.666666666666668, 27.77777777777778)

        /** Down out of a band below these speeds (about 45 and 80 km/h). */
        private val DOWN_MPS = doubleArrayOf(12.5, 22.22222222222222)
    }
}
