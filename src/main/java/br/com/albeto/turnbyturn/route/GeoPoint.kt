package br.com.albeto.turnbyturn.route

/**
 * A position in degrees. A data class, because the parsers drop a vertex that equals the
 * previous one.
 */
data class GeoPoint(val lat: Double, val lon: Double)
