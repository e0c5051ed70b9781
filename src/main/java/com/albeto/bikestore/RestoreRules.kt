package com.albeto.bikestore

/**
 * **Restart-continuity restore policy.** Decides what the launch path does
 * with a remembered profile id.
 *
 * Branches, in order:
 *  1. A blank id counts as no id.
 *  2. The generic id with a remembered canvas →
 *     [RestoreDecision.useGenericSized].
 *  3. An id the catalogue still has → [RestoreDecision.KEEP] when it is
 *     already active, else [RestoreDecision.useCatalogueProfile].
 *  4. Anything else → [RestoreDecision.USE_DEFAULT] when the generic entry
 *     is active, else [RestoreDecision.KEEP].
 */
object RestoreRules {

    /**
     * Resolve the decision for [rememberedId] against the current build's
     * [catalogue].
     */
    @JvmStatic
    fun decide(
            rememberedId: String?,
            rememberedCanvas: CanvasSize?,
            genericId: String,
            catalogue: ProfileLookup,
            activeId: String?,
            genericActive: Boolean,
    ): RestoreDecision {
        // A whitespace-only id is treated like null and falls through to the final rule.
        val id = rememberedId?.takeIf { it.isNotBlank() }
        if (id != null) {
            if (id == genericId) {
                // The generic id without a canvas is never looked up in the catalogue; it falls
                // through to the final rule.
                if (rememberedCanvas != null) return RestoreDecision.useGenericSized(rememberedCanvas)
            } else if (catalogue.hasProfile(id)) {
                return if (id == activeId) RestoreDecision.KEEP else RestoreDecision.useCatalogueProfile(id)
            }
        }
        // Reached for a blank, stale or canvas-less generic id: it resets only when the generic
        // entry is active.
        return if (genericActive) RestoreDecision.USE_DEFAULT else RestoreDecision.KEEP
    }
}
