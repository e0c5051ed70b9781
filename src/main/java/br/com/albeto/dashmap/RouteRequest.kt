package br.com.albeto.dashmap

/** A route request from one coordinate to another. */
data class RouteRequest(
    val fromLat: Double,
    val fromLon: Double,
    val toLat: Double,
    val toLon: Double,
)
