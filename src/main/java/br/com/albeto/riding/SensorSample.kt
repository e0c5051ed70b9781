package br.com.albeto.riding

/**
 * Builds a sample for a sensor-sourced lean. Speed and G come from the last
 * GPS sample only while its fix is at most [SPEED_VALID_MS] old; past that
 * speed is blanked (NaN) and G zeroed.
 */
object SensorSample {
    /** Maximum age of a GPS fix whose speed is still shown. */
    const val SPEED_VALID_MS = 5_000L

    fun from(leanDeg: Float, last: Sample?, lastFixAgeMs: Long?, elapsedMs: Long): Sample {
        // A negative age counts as stale, not fresh.
        val fresh = last != null && lastFixAgeMs != null &&
            lastFixAgeMs >= 0 && lastFixAgeMs <= SPEED_VALID_MS
        // With no GPS sample yet, speed is NaN and distance and maxima start at zero.
        return if (last == null) {
            Sample(leanDeg, Float.NaN, 0f, 0f, elapsedMs.coerceAtLeast(0L),
                distanceKm = 0.0, maxLeftDeg = 0, maxRightDeg = 0)
        } else {
            if (fresh)
                // A fresh fix keeps the last sample's elapsedMs, distance and maxima unchanged.
                last.copy(leanDeg = leanDeg)
            else
                last.copy(
                    leanDeg = leanDeg,
                    speedKmh = Float.NaN,
                    lateralG = 0f,
                    longG = 0f,
                    elapsedMs = maxOf(last.elapsedMs, elapsedMs),
                )
        }
    }
}
