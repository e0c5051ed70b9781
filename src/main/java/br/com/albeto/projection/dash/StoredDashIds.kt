package br.com.albeto.projection.dash

/**
 * Old stored dash profile ids mapped to their current ids.
 */
object StoredDashIds {
    /**
     * Keys are old ids. An id not listed passes through unchanged.
     */
    private val renamed = mapOf(
        "legacy" to "cfmoto_675sr_r",
        "nk800" to "cfmoto_800nk",
        "nk_adv" to "cfmoto_800nk_advanced",
        "morini_mln" to "morini_alltrhike",
        "cfdl16_motoplay" to "cfmoto_cfdl16_wide",
        "clc450" to "cfmoto_clc450",
        "cfdl26_land" to "cfmoto_800mt",
        "cfdl26_port" to "cfmoto_1000mtx",
    )

    /**
     * A null stays null, and a current id comes back as is.
     */
    fun current(stored: String?): String? = renamed[stored] ?: stored

    /** Maps the profile-id part (before the first space) of a stored signature to its current id. */
    fun currentSignature(stored: String?): String? {
        if (stored == null) return null
        val space = stored.indexOf(' ')
        // With no space, or one at index 0, there is no id part to map.
        if (space <= 0) return stored
        // Keeps everything from the space on, e.g. "nk800 abc" becomes "cfmoto_800nk abc".
        return renamed[stored.substring(0, space)]?.let { it + stored.substring(space) } ?: stored
    }
}
