package com.albeto.bikestore

/**
 * The pure decision half of the black-border margins, kept free of any
 * persistence: it takes raw reads and touches no storage.
 */
object MarginRules {

    /**
     * Supported margin range per edge. 0 means **no border on that edge**.
     */
    const val MIN = 0

    /**
     * Both ends are inclusive: clamp(250) gives 200 and clamp(-5) gives 0.
     */
    const val MAX = 200

    /** Clamp a stored/edited value to the supported margin range. */
    @JvmStatic
    fun clamp(value: Int): Int = value.coerceIn(MIN, MAX)

    /**
     * True once the user has customised their margins: the stored flag wins,
     * and only when there is none does any stored edge key count as
     * customised.
     */
    @JvmStatic
    fun isCustomised(flag: Boolean?, anyEdgeKeyPresent: Boolean): Boolean =
            flag ?: anyEdgeKeyPresent

    /**
     * The margins in effect from a read snapshot. A customised user keeps
     * their own edges (a missing one counts as 0), each clamped
     * independently; otherwise [defaults] apply unchanged.
     */
    @JvmStatic
    fun effective(
            flag: Boolean?,
            anyEdgeKeyPresent: Boolean,
            top: Int?,
            bottom: Int?,
            left: Int?,
            right: Int?,
            defaults: Margins,
    ): EffectiveMargins {
        // An explicit false flag wins over stored edge keys, so leftover edges are ignored while
        // it is false.
        val customised = isCustomised(flag, anyEdgeKeyPresent)
        if (customised) {
            return EffectiveMargins(
                    Margins(
                            top = clamp(top ?: 0),
                            bottom = clamp(bottom ?: 0),
                            left = clamp(left ?: 0),
                            right = clamp(right ?: 0),
                    ),
                    true,
            )
        }
        // Defaults are returned as given, without clamping.
        return EffectiveMargins(defaults, false)
    }
}
