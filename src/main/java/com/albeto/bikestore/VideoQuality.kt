package com.albeto.bikestore

/** The three-step video-quality option — SMOOTH / BALANCED (default) / SHARP. */
enum class VideoQuality(
    /** The name persisted for this option. */
    val storedValue: String,
    /** The multiplier applied to the base bitrate. */
    val bitRateFactor: Double,
) {
    /**
     * These stored strings are persisted; changing one makes saved choices fall back to BALANCED.
     * A base bitrate of 1000 gives 700, 1000 and 1600.
     */
    SMOOTH("SMOOTH", 0.7),
    BALANCED("BALANCED", 1.0),
    SHARP("SHARP", 1.6);

    companion object {
        /** The default, and the fallback for an unknown stored name. */
        @JvmField
        val DEFAULT: VideoQuality = BALANCED

        /** Map a persisted [text] back to its option; unknown → default. */
        @JvmStatic
        fun fromStored(text: String?): VideoQuality =
            entries.firstOrNull { it.storedValue == text } ?: DEFAULT
    }
}
