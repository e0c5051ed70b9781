package br.com.albeto.sim

/**
 * One vertex of a route shape: a lat/lon plus, optionally, the speed limit (km/h) of the leg that
 * joins it to the NEXT vertex. Null when the point carries no limit of its own; the player then
 * falls back to its default.
 */
data class RoutePoint(
    val lat: Double,
    val lon: Double,
    val maxKmh: Double? = null,
)
