package com.albeto.bikestore

/**
 * A dash's slot in [DashMemory]: every key remembered for one dash is derived
 * from its suffix here and nowhere else.
 */
class DashSlot private constructor(
    private val suffix: String
) {
    /** True for [LAST], the default slot. */
    val isLast: Boolean
        get() = suffix == LAST_SUFFIX

    /**
     * Example: for LAST the canvas key is "dash_geo__last", with a double underscore.
     */
    internal val canvasKey: String
        get() = CANVAS_PREFIX + suffix

    internal val profileKey: String
        get() = PROFILE_PREFIX + suffix

    internal val signatureKey: String
        get() = SIGNATURE_PREFIX + suffix

    override fun equals(other: Any?): Boolean =
        other is DashSlot && other.suffix == suffix

    override fun hashCode(): Int = suffix.hashCode()

    /**
     * The dash name is never printed; only whether this is LAST.
     */
    override fun toString(): String =
        if (isLast) "DashSlot(last)" else "DashSlot(named)"

    companion object {
        /** The default slot, used when no dash name is given. */
        @JvmField
        val LAST: DashSlot = DashSlot(LAST_SUFFIX)

        /**
         * The slot for a named dash ([dashName]); a null or blank name folds to
         * [LAST].
         */
        @JvmStatic
        fun of(dashName: String?): DashSlot =
            if (dashName.isNullOrBlank()) LAST else DashSlot(dashName)

        private const val CANVAS_PREFIX = "dash_geo_"
        private const val PROFILE_PREFIX = "dash_profile_"
        private const val SIGNATURE_PREFIX = "dash_aa_corrected_"
        /**
         * A dash named "_last" gets the same keys as LAST, equals it, and reports isLast.
         */
        private const val LAST_SUFFIX = "_last"
    }
}
