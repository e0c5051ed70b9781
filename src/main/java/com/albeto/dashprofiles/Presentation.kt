package com.albeto.dashprofiles

/**
 * The user facing names of a profile.
 */
data class Presentation(
    val brandName: String,
    val models: List<String>,
    /** This profile's own user facing text, keyed by string key. */
    val texts: Map<String, String>,
) {
    /**
     * These are keys into texts, and a lookup for a key a profile lacks yields null.
     */
    companion object {
        const val KEY_PROJECTION_TAB: String = "projectionTab"
        const val KEY_OFFICIAL_APP: String = "officialApp"
        const val KEY_SSID_EXAMPLE: String = "ssidExample"
    }
}
