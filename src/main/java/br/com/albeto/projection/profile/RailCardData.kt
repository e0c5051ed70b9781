package br.com.albeto.projection.profile

/**
 * The values shown on the rail card. Everything but the time is optional; a missing value is null.
 */
data class RailCardData(
    val hour: Int,
    val minute: Int,
    /** Phone vitals. */
    val batteryPercent: Int? = null,
    val charging: Boolean = false,
    val network: PhoneNetwork? = null,
    /** Ride stats. */
    val rideElapsedMs: Long? = null,
    val rideDistanceKm: Double? = null,
    val maxLeanLeftDeg: Int? = null,
    val maxLeanRightDeg: Int? = null,
    /** Environment. */
    val outsideTemp: String? = null,
    val sun: SunEvent? = null,
    /** Navigation. */
    val heading: String? = null,
    val altitudeM: Double? = null,
    /** Whole-ride average speed in km/h. */
    val avgSpeedKmh: Int? = null,
    /** Rain — a compact prognosis or null; [rainProbability] is a percentage or null. */
    val rainCompact: String? = null,
    val rainProbability: Int? = null,
)
