package br.com.albeto.sim

/** One simulated position. */
data class SimFix(
    val lat: Double,
    val lon: Double,
    val bearingDeg: Double,
    val speedMps: Double,
    /** Distance along the polyline when this fix was emitted, m (wraps back to 0 on a loop). */
    val distanceM: Double,
    /** True once a non-looping route has reached its end. */
    val finished: Boolean,
)
