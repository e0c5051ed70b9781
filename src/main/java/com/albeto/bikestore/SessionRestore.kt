package com.albeto.bikestore

/**
 * The fully-resolved result of a cold session start: what to open, at what size,
 * with the PIN cleared, as one inspectable value.
 *
 * @property pinCleared the result of clearing the PIN on the session state.
 * @property rememberedProfileId the persisted last-used profile, read before any
 *   selection.
 * @property rememberedCanvas the persisted last-set canvas, if any.
 * @property decision which profile id to open — see [RestoreDecision].
 */
class SessionRestore internal constructor(
    val pinCleared: Boolean,
    val rememberedProfileId: String?,
    val rememberedCanvas: CanvasSize?,
    val decision: RestoreDecision,
) {
    /**
     * Prints only the PIN flag and the decision; the remembered id and canvas are left out.
     */
    override fun toString(): String =
        "SessionRestore(pinCleared=$pinCleared, $decision)"
}
