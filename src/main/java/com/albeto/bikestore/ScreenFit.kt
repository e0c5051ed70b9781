package com.albeto.bikestore

/**
 * How the stream is fit to the screen. Persisted via [PicturePreferences.screenFit]
 * / [PicturePreferences.setScreenFit].
 *
 * - [FILL]: fill the panel in full.
 * - [FIT]: preserve the stream's aspect, pillar/letterbox within the panel.
 * - [STRETCH]: no aspect preservation.
 */
enum class ScreenFit(private val storedValue: String) {
    FILL("FILL"),
    FIT("FIT"),
    STRETCH("STRETCH");

    /**
     * Exposes the private storedValue; the persisted strings must stay unchanged or stored choices
     * read back as FILL.
     */
    fun getStoredValue(): String = storedValue

    companion object {
        /** Used when nothing, or an unknown value, is stored. */
        @JvmField
        val DEFAULT = FILL

        /**
         * The match is exact only, so null or an unknown string yields FILL.
         */
        @JvmStatic
        fun fromStored(text: String?): ScreenFit =
                entries.firstOrNull { it.storedValue == text } ?: DEFAULT
    }
}
