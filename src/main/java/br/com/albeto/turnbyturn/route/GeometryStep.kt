/*
 * Holds one routing step: its polyline, optional instruction text and street.
 */
package br.com.albeto.turnbyturn.route

data class GeometryStep(
    val polyline: List<GeoPoint>,
    val instruction: String? = null,
    val street: String = "",
)
