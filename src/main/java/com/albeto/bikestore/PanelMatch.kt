package com.albeto.bikestore

/**
 * Decision for matching the panel aspect: whether to match, and — when
 * matching at a known panel — the panel [size]. A value type, not bare
 * nullables, because "on but not known yet" and "on with this size" are
 * different states that a [size] of `null` alone can't tell apart.
 *
 * [Outcome] is the authoritative disposition; [size] is present only for
 * [Outcome.SIZE], since [of] is the only way to build one with a size.
 * Use [hasSize] only to gate on a size that must exist.
 */
class PanelMatch private constructor(val outcome: Outcome, val size: CanvasSize?) {
    /**
     * SIZE always carries a non-null size and the other two never do, because the constructor is
     * private.
     */
    enum class Outcome { SIZE, OFF, NOT_KNOWN_YET }

    /** True when a concrete panel [size] is present. */
    val hasSize: Boolean get() = size != null

    override fun equals(other: Any?): Boolean =
            other is PanelMatch && other.outcome == outcome && other.size == size

    /**
     * A null size hashes to 0 through Kotlin's nullable hashCode, which keeps OFF and
     * NOT_KNOWN_YET consistent with equals.
     */
    override fun hashCode(): Int = 31 * outcome.hashCode() + size.hashCode()

    override fun toString(): String = if (size != null) "PanelMatch($size)" else "PanelMatch($outcome)"

    companion object {
        /** Match on, but no panel size is known yet. */
        @JvmField
        val NOT_KNOWN_YET = PanelMatch(Outcome.NOT_KNOWN_YET, null)

        /** Don't match the panel. */
        @JvmField
        val OFF = PanelMatch(Outcome.OFF, null)

        /** Match on at a known [size]. */
        @JvmStatic
        fun of(size: CanvasSize): PanelMatch = PanelMatch(Outcome.SIZE, size)
    }
}
