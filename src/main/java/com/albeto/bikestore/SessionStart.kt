package com.albeto.bikestore

/**
 * The cold-session-start restore.
 *
 * Three things happen here, in order:
 *  1. the PIN is cleared,
 *  2. the remembered profile and canvas are read, and
 *  3. the profile to open is decided from them and the currently active profile.
 */
object SessionStart {
    /**
     * Resolve the session start. Mutates [state] to clear the PIN; records nothing.
     */
    @JvmStatic
    @JvmOverloads
    fun <P : Any> restore(
        state: ActiveDashState<P>,
        memory: DashMemory,
        catalogue: ProfileCatalogue<P>,
        slot: DashSlot = DashSlot.LAST,
    ): SessionRestore {
        // (1) Lock first.
        val pinCleared = state.clearPin()

        // (2) Capture the remembered choice.
        val rememberedId = memory.profileId(slot)
        // The canvas comes from the same slot as the profile id, so the two describe one
        // remembered choice.
        val canvas = memory.canvasSize(slot)

        // (3) Decide which profile to open from the active profile.
        val active = state.snapshot().active
        // The snapshot is taken after the PIN is cleared, so it reflects the cleared state.
        val activeId = catalogue.idOf(active)
        // The catalogue itself is passed as the set of known ids.
        val decision = RestoreRules.decide(
            rememberedId = rememberedId,
            rememberedCanvas = canvas,
            genericId = catalogue.genericId,
            catalogue = catalogue,
            activeId = activeId,
            genericActive = catalogue.isGeneric(active),
        )

        return SessionRestore(
            pinCleared = pinCleared,
            rememberedProfileId = rememberedId,
            rememberedCanvas = canvas,
            decision = decision,
        )
    }
}
