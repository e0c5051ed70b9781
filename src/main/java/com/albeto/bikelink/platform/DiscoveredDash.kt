package com.albeto.bikelink.platform

/**
 * A dash found on the local network.
 *
 * `endpoint` is the address to connect to, and `txt` is the TXT record the dash advertised, empty when
 * the dash advertised no records.
 */
data class DiscoveredDash(val endpoint: Endpoint, val txt: Map<String, String> = emptyMap())
