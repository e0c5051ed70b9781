package com.albeto.bikestore

/**
 * Match-aspect mode. How the panel size to match is picked (see
 * [PicturePreferences.matchAspectMode] and [PanelRules.decide]):
 *
 *  - [AUTO]   — adopt the detected panel ([PanelRules.detectedPanel]).
 *               The default.
 *  - [OFF]    — don't match the panel at all.
 *  - [MANUAL] — use the exact user-entered dimensions; a missing one is
 *               taken from the detected panel, else from
 *               [PanelRules.FALLBACK_WIDTH] × [PanelRules.FALLBACK_HEIGHT].
 */
enum class MatchAspectMode(val storedValue: String) {
    /**
     * These strings are what gets persisted; renaming one makes existing stored values read back
     * as DEFAULT.
     */
    AUTO("AUTO"),
    OFF("OFF"),
    MANUAL("MANUAL");

    companion object {
        /** Used when nothing, or an unknown value, is stored. */
        @JvmField
        val DEFAULT = AUTO

        /**
         * The match is exact and case-sensitive, so null or "auto" both yield AUTO.
         */
        @JvmStatic
        fun fromStored(text: String?): MatchAspectMode =
                entries.firstOrNull { it.storedValue == text } ?: DEFAULT
    }
}
