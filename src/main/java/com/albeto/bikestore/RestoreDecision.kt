package com.albeto.bikestore

/**
 * What the launch path should do with a remembered profile id.
 *
 * Renders as one of:
 *  - [Action.KEEP]: leave the current selection as it is.
 *  - [Action.USE_DEFAULT]: go back to the default.
 *  - [Action.USE_CATALOGUE_PROFILE]: select the catalogue entry [profileId].
 *  - [Action.USE_GENERIC_SIZED]: select the generic entry at [canvas].
 */
class RestoreDecision private constructor(
        val action: Action,
        val profileId: String?,
        val canvas: CanvasSize?,
) {
    /**
     * profileId is set only for USE_CATALOGUE_PROFILE and canvas only for USE_GENERIC_SIZED; the
     * private constructor keeps it that way.
     */
    enum class Action { KEEP, USE_DEFAULT, USE_CATALOGUE_PROFILE, USE_GENERIC_SIZED }

    override fun equals(other: Any?): Boolean =
            other is RestoreDecision && other.action == action && other.profileId == profileId &&
                    other.canvas == canvas

    /**
     * Combines the same three fields as equals with the multiplier 31; null fields hash to 0.
     */
    override fun hashCode(): Int =
            31 * (31 * action.hashCode() + (profileId?.hashCode() ?: 0)) + (canvas?.hashCode() ?: 0)

    override fun toString(): String = "RestoreDecision($action, profileId=$profileId, canvas=$canvas)"

    /**
     * KEEP and USE_DEFAULT are shared instances, but equals compares fields, so == works on any
     * decision regardless of identity.
     */
    companion object {
        /** Do nothing — leave the current selection untouched. */
        @JvmField
        val KEEP = RestoreDecision(Action.KEEP, null, null)

        /** Go back to the default. */
        @JvmField
        val USE_DEFAULT = RestoreDecision(Action.USE_DEFAULT, null, null)

        /** Select [profileId] from the catalogue. */
        @JvmStatic
        fun useCatalogueProfile(profileId: String): RestoreDecision =
                RestoreDecision(Action.USE_CATALOGUE_PROFILE, profileId, null)

        /** Select the generic entry sized to [canvas]. */
        @JvmStatic
        fun useGenericSized(canvas: CanvasSize): RestoreDecision =
                RestoreDecision(Action.USE_GENERIC_SIZED, null, canvas)
    }
}
