package br.com.albeto.projection.aacontrol

import android.content.Context

import br.com.albeto.projection.DashLogWriter

/**
 * The Android Auto projection's own control settings, kept in their own
 * preferences file.
 */
object AaControlPrefs {
    private const val FILE = "albeto_aa_control"

    private const val KEY_MAP_RETURN = "map_return"
    private const val KEY_PHONE_TOUCH = "phone_touch"

    private fun prefs(ctx: Context) =
        ctx.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    /**
     * Default on: without navigation underway the projection pulls itself
     * back to the map.
     */
    @JvmStatic
    fun mapReturn(ctx: Context): Boolean =
        try {
            // A failed read falls back to the same default as an unset key, on.
            prefs(ctx).getBoolean(KEY_MAP_RETURN, true)
        } catch (e: Exception) {
            true
        }

    @JvmStatic
    fun setMapReturn(ctx: Context, on: Boolean) {
        // apply() writes to disk asynchronously; a read straight after already sees the new value.
        prefs(ctx).edit().putBoolean(KEY_MAP_RETURN, on).apply()
        DashLogWriter.log("[NAV] automatic return to the map ${if (on) "on" else "off"}")
    }

    /**
     * Default off: the rider opts in to touching the projection from the phone.
     */
    @JvmStatic
    fun phoneTouch(ctx: Context): Boolean =
        try {
            // A failed read gives off, the same as an unset key.
            prefs(ctx).getBoolean(KEY_PHONE_TOUCH, false)
        } catch (e: Exception) {
            false
        }

    @JvmStatic
    fun setPhoneTouch(ctx: Context, on: Boolean) {
        prefs(ctx).edit().putBoolean(KEY_PHONE_TOUCH, on).apply()
        DashLogWriter.log("[AA] phone touch ${if (on) "on" else "off"}: takes effect from the next connection")
    }
}
