package com.albeto.bikelink.platform

/**
 * Discovers a dash on the local network. [find] blocks until a dash is found or [timeoutMillis]
 * elapses (returning `null`).
 */
interface ServiceDiscovery {
    /**
     * The result's txt is never null; it is empty when nothing was advertised.
     */
    fun find(timeoutMillis: Long): DiscoveredDash?
}
