package com.albeto.bikelink.identity

/**
 * A concretely-renderable identity.
 */
data class IdentityProfile(
    /** Bluetooth advertised name. */
    val bluetoothName: String,
    /** App version field presented to the dash. */
    val appVersionFingerPrint: String,
)
