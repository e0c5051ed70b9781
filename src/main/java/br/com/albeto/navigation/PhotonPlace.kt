/*
 * Immutable value grouping a place's name, address parts, OSM key/value, type and coordinates.
 */
package br.com.albeto.navigation

/**
 * Equality and hashing compare every field, including both coordinates.
 */
data class PhotonPlace(
    val name: String,
    val street: String,
    val houseNumber: String,
    val district: String,
    val city: String,
    val state: String,
    val osmKey: String,
    val osmValue: String,
    val type: String,
    val lat: Double,
    val lon: Double,
)
