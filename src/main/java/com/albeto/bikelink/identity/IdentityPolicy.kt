package com.albeto.bikelink.identity

/**
 * Configuration for identity selection. [primary] is the identity used from first connect.
 * [fallback] is optional: only after [primary] fails to confirm for a given dash
 * [IdentityPolicy.fallbackAfterUnconfirmed] times in a row is that dash switched to the fallback.
 */
data class IdentityPolicy(
    /** The identity every dash is given from first connect. */
    val primary: IdentityProfile = IdentityProfile(
        bluetoothName = "SK Rider",
        appVersionFingerPrint = "albeto",
    ),
    /** The identity to switch to for a dash where the primary isn't confirmed. Null disables switching. */
    val fallback: IdentityProfile? = null,
    /** Switch the fallback on for a dash only after [primary] has gone unconfirmed this many times in a row. */
    val fallbackAfterUnconfirmed: Int = 2,
)
