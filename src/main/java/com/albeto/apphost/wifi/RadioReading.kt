package com.albeto.apphost.wifi

/**
 * The radio facts read for one connection.
 */
data class RadioReading(
    val rawName: String?,
    val frequencyMhz: Int,
    val rssiDbm: Int? = null,
    val txLinkMbps: Int? = null,
    val rxLinkMbps: Int? = null,
)
