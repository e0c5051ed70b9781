package com.albeto.bikestore

/**
 * Remembers, per dash slot, the native canvas size, the profile the dash
 * signed in to, and the corrected render signature.
 *
 * Keyed by slot: [DashSlot.LAST] by default, [DashSlot.of] for a named dash.
 */
class DashMemory(private val store: KeyValueStore) {

    /**
     * Guards the read-compare-write in [recordCanvasSize], so concurrent
     * callers can't both report CHANGED for the same value.
     */
    private val lock = Any()

    /** The canvas size remembered for [slot], or null if none or unparsable. */
    @JvmOverloads
    fun canvasSize(slot: DashSlot = DashSlot.LAST): CanvasSize? =
        CanvasSize.parse(store.getString(slot.canvasKey).valueOrNull())

    /**
     * Records a measured native canvas size; returns [CanvasRecordResult.CHANGED]
     * only on a genuine change and [CanvasRecordResult.IGNORED] for an
     * out-of-range size, which is never stored.
     */
    @JvmOverloads
    fun recordCanvasSize(width: Int, height: Int, slot: DashSlot = DashSlot.LAST): CanvasRecordResult {
        // Checked before the lock, so an out-of-range size never touches the store.
        val size = CanvasSize.ofOrNull(width, height) ?: return CanvasRecordResult.IGNORED
        // Locks only this instance. Writes to the same keys through another DashMemory or directly
        // on the store are not covered.
        return synchronized(lock) {
            // An unparsable stored value reads as null, so it counts as a change and gets
            // overwritten.
            if (canvasSize(slot) == size) {
                CanvasRecordResult.UNCHANGED
            } else {
                store.putString(slot.canvasKey, size.format())
                CanvasRecordResult.CHANGED
            }
        }
    }

    /** The profile remembered for [slot], or null if none or blank. */
    @JvmOverloads
    fun profileId(slot: DashSlot = DashSlot.LAST): String? =
        store.getString(slot.profileKey).valueOrNull()?.takeIf { it.isNotBlank() }

    /**
     * Records the profile for [slot]. A null or blank id is a no-op; returns
     * true if a write actually happened.
     */
    @JvmOverloads
    fun recordProfileId(profileId: String?, slot: DashSlot = DashSlot.LAST): Boolean =
        if (profileId.isNullOrBlank()) false
        else {
            // Stored as given, without trimming.
            store.putString(slot.profileKey, profileId)
            true
        }

    /** The corrected render signature remembered for [slot], or null if none recorded yet. */
    @JvmOverloads
    fun correctedSignature(slot: DashSlot = DashSlot.LAST): String? =
        store.getString(slot.signatureKey).valueOrNull()

    /**
     * Records the corrected render signature for [slot]. A null or empty
     * signature is a no-op; returns true if a write actually happened.
     */
    @JvmOverloads
    fun recordCorrectedSignature(signature: String?, slot: DashSlot = DashSlot.LAST): Boolean =
        if (signature.isNullOrEmpty()) false
        else {
            // Unlike the profile id, a blank but non-empty signature is stored.
            store.putString(slot.signatureKey, signature)
            true
        }

    /** Forgets everything remembered for [slot]. */
    @JvmOverloads
    fun forget(slot: DashSlot = DashSlot.LAST) {
        // One edit, so all three keys are removed in a single apply.
        store.edit()
            .remove(slot.canvasKey)
            .remove(slot.profileKey)
            .remove(slot.signatureKey)
            .apply()
    }
}
