package com.albeto.bikelink.platform

/**
 * Canonicalises peer host addresses.
 */
interface PeerAddresses {
    /** Canonical form of [host]. */
    fun canonical(host: String): String
}
