package com.albeto.bikelink.identity

/**
 * Pure identity-selection logic, persisted through a pluggable [IdentityStore].
 *
 *  - No record for a dash: [choose] returns [IdentityPolicy.primary].
 *  - Dash responds to the primary: [onConfirmed] marks it confirmed and resets the count.
 *  - Dash stays silent for [IdentityPolicy.fallbackAfterUnconfirmed] consecutive actions, and no
 *    confirmation ever landed: [onUnconfirmed] leans that dash to the fallback from then on.
 */
class IdentitySelector(
    private val policy: IdentityPolicy,
    private val store: IdentityStore,
) {

    /** The profile to use for [dashKey] right now. No record ⇒ primary. */
    fun choose(dashKey: String): IdentityProfile {
        val record = store.load(dashKey) ?: IdentityRecord()
        val fb = policy.fallback
        // A stored lean is ignored while the policy has no fallback.
        return if (record.useFallback && fb != null) fb else policy.primary
    }

    /** A confirmed action with [used] — dash acknowledged. A primary confirmation heals the count. */
    fun onConfirmed(dashKey: String, used: IdentityProfile) {
        // Outcomes with the fallback are never counted.
        if (used != policy.primary) return
        val record = store.load(dashKey) ?: IdentityRecord()
        val updated = record.copy(primaryConfirmed = true, unconfirmedInRow = 0)
        // Unchanged records are not rewritten; useFallback is never cleared here, so a lean is
        // permanent.
        if (updated != record) store.save(dashKey, updated)
    }

    /** An action with [used] got no dash response. May lean this dash to the fallback. */
    fun onUnconfirmed(dashKey: String, used: IdentityProfile) {
        if (used != policy.primary) return
        val record = store.load(dashKey) ?: IdentityRecord()
        if (record.useFallback) return // already leaned to the fallback
        val inRow = record.unconfirmedInRow + 1
        // With the default threshold of 2, the second miss in a row leans; once the primary has
        // ever been confirmed, it never leans.
        val lean = policy.fallback != null &&
            !record.primaryConfirmed &&
            inRow >= policy.fallbackAfterUnconfirmed
        store.save(dashKey, record.copy(unconfirmedInRow = inRow, useFallback = lean))
    }
}
