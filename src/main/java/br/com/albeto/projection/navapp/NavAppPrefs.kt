/*
 * Persists the chosen navigation app key in private shared preferences and normalizes it on read
 * and write; the package and display-name maps use the same keys.
 */
package br.com.albeto.projection.navapp

import android.content.Context
import br.com.albeto.navigation.NavigationDestination

/**
 * Preferencia persistida de qual app de navegacao o Albeto abre.
 */
object NavAppPrefs {
    private const val FILE = "albeto_navapp"
    private const val KEY = "app"
    const val WAZE = "waze"
    const val MAPS = "maps"

    /** Pacotes dos apps de navegacao suportados. */
    val PACKAGES =
        mapOf(
            WAZE to "com.waze",
            MAPS to "com.google.android.apps.maps",
        )

    private val NAMES =
        mapOf(
            WAZE to "Waze",
            MAPS to "Google Maps",
        )

    fun valid(app: String?): String = NavigationDestination.valid(app)

    @JvmStatic
    fun app(ctx: Context): String =
        try {
            // With nothing stored the default is MAPS, and any exception while reading also yields
            // MAPS.
            valid(ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).getString(KEY, MAPS))
        } catch (e: Exception) {
            MAPS
        }

    @JvmStatic
    fun set(ctx: Context, app: String) {
        // apply updates the in-memory preferences at once and writes to disk later.
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .edit().putString(KEY, valid(app)).apply()
    }

    /**
     * Keys without a display name show as the key itself.
     */
    fun name(app: String): String = NAMES[app] ?: app
}
