package br.com.albeto.riding

/**
 * The in-progress ride while a recording is active: [distanceKm] is the trip
 * distance so far, [speedKmh]/[bearingDeg]/[altitudeM]/[lat]+[lon] describe the
 * latest fix, and the running lean maxima are kept per side. [startedAt] is when
 * the ride opened, in ms.
 */
class LiveRide(
    val startedAt: Long,
    val distanceKm: Double,
    val speedKmh: Float?,
    val maxLeanLeftDeg: Int?,
    val maxLeanRightDeg: Int?,
    val bearingDeg: Float?,
    val altitudeM: Double?,
    val lat: Double?,
    val lon: Double?,
)
