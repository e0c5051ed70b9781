package br.com.albeto.riding

/** One recorded GPS track point. */
data class TrackPoint(
    val t: Long,
    val lat: Double,
    val lon: Double,
    val speedKmh: Float,
    val leanDeg: Float,
)
