package br.com.albeto.night

import java.util.Locale

/**
 * Chosen map theme. [AUTO] follows sunrise/sunset; the two fixed
 * values ignore the sun. Persisted together with the preference, so it
 * survives restart.
 *
 * [key] is the persistence value (a string preference); there is no
 * stored integer code, so reordering the cases does not migrate
 * anything.
 */
enum class MapTheme(val key: String) {
    AUTO("auto"),
    LIGHT("light"),
    DARK("dark");

    companion object {
        /**
         * Decodes the persisted value (trimmed, case-insensitive). Unknown
         * values return null; the store turns that into [AUTO].
         */
        @JvmStatic
        fun fromKey(key: String?): MapTheme? {
            // A null key stays null and matches no entry. Locale.ROOT keeps lowercasing
            // independent of the device language, so " DARK " decodes to DARK anywhere.
            val k = key?.trim()?.lowercase(Locale.ROOT)
            return entries.firstOrNull { it.key == k }
        }
    }
}
