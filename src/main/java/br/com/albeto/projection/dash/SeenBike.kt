/*
 * Record of one seen bike: identifiers, width and height, Bluetooth address and first and last
 * seen times.
 */
package br.com.albeto.projection.dash

data class SeenBike(
    val id: String,
    val huName: String?,
    val carHuid: String?,
    val sn: String?,
    val ssid: String?,
    val width: Int?,
    val height: Int?,
    val firstSeen: Long,
    val lastSeen: Long,
    val btAddress: String?,
)
