package br.com.albeto.turnbyturn.route

/**
 * One GPS reading. Speed, bearing and accuracy are null when the receiver gave none
 * ([br.com.albeto.dashmap.DashMapFactory.fix] turns the sensor's NaN/negative readings into null).
 */
data class GpsFix(
    val lat: Double,
    val lon: Double,
    val timeMs: Long,
    val speedMps: Double?,
    val bearingDeg: Double?,
    val accuracyM: Double?,
) {
    /** The position alone, for the route geometry. */
    val point: GeoPoint get() = GeoPoint(lat, lon)
}
