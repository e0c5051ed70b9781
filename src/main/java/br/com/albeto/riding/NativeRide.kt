package br.com.albeto.riding

/**
 * A native ride waiting for upload. It keeps the raw series (leanSeries,
 * track) along with the summary values.
 */
data class NativeRide(
    val id: String,
    val startedAt: Long,
    val durationMs: Long,
    val distanceKm: Double,
    val maxSpeedKmh: Int,
    val maxLeanLeftDeg: Int,
    val maxLeanRightDeg: Int,
    val leanSeries: List<Int>,
    val track: List<TrackPoint>,
    // Origin of the ride (read as "app" when missing).
    val origin: String,
    // Id of the bike the ride belongs to; null when there is none.
    val bikeId: String? = null,
)
