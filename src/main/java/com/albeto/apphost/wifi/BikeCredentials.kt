package com.albeto.apphost.wifi

/**
 * The pairing record for a bike: which hotspot to join. [passphrase] is null for an open network.
 * A memo type with no judgments of its own, typed so the rest of the host never handles a bare
 * string.
 */
data class BikeCredentials(
    val name: String,
    val passphrase: String? = null
) {
    // The passphrase never reaches a log: the data class's generated toString would print it.
    override fun toString(): String =
        "BikeCredentials(name=$name, passphrase=" +
            (if (passphrase.isNullOrEmpty()) "none" else "***") + ")"
}
