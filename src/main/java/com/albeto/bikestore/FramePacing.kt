package com.albeto.bikestore

/**
 * The frame pacing choices, each with its frame rate cap. Persisted by
 * [storedValue], so changing one is a migration.
 */
enum class FramePacing(val storedValue: String, val maxFramesPerSecond: Int) {
    /**
     * AUTO and SMOOTH share the 30 fps cap and differ only in stored value.
     */
    AUTO("AUTO", 30),
    SMOOTH("SMOOTH", 30),
    BALANCED("BALANCED", 24),
    SAVER("SAVER", 20);

    companion object {
        /**
         * Null or unknown stored text falls back to BALANCED rather than failing.
         */
        @JvmField
        val DEFAULT: FramePacing = BALANCED

        /** The pacing stored as [text], or [DEFAULT] if none matches. */
        @JvmStatic
        fun fromStored(text: String?): FramePacing =
            entries.firstOrNull { it.storedValue == text } ?: DEFAULT
    }
}
