package com.albeto.bikelink.identity

/** The persisted record for one dash (keyed by its dash key). */
data class IdentityRecord(
    /** The primary identity has produced a confirmed action at least once with this dash. */
    val primaryConfirmed: Boolean = false,
    /** Consecutive actions with no dash response. Reset when the primary is confirmed. */
    val unconfirmedInRow: Int = 0,
    /** A durable lean toward the fallback identity, set once the unconfirmed threshold is reached. */
    val useFallback: Boolean = false,
)
