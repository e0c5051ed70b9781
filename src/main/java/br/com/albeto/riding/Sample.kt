package br.com.albeto.riding

/** One live reading. Immutable. */
data class Sample(
    val leanDeg: Float,
    val speedKmh: Float,
    val lateralG: Float,
    val longG: Float,
    val elapsedMs: Long,
    val distanceKm: Double,
    /** Sustained max left lean this ride (positive degrees). */
    val maxLeftDeg: Int = 0,
    /** Sustained max right lean this ride (positive degrees). */
    val maxRightDeg: Int = 0,
)
