package br.com.albeto.night

import android.content.Context
import android.content.SharedPreferences
import android.location.Location
import android.location.LocationManager
import br.com.albeto.projection.HomeTestFlags
import br.com.albeto.projection.session.ProjectionSessions
import br.com.albeto.projection.video.DashOverlay
import java.util.TimeZone
import kotlin.jvm.JvmStatic

/**
 * Process-wide store for the map theme (`SharedPreferences`), plus the
 * day/night decision that follows from it. The choice is persisted, so
 * it survives restarts.
 */
object MapThemeSettings {

    private const val PREFS = "albeto_night"
    private const val K_THEME = "theme"

    /** Test flag: non-empty content forces day/night on the map. */
    const val FORCE_FLAG = "force-night.flag"

    // Only changes of the decision are logged.
    @Volatile
    private var lastLogged: NightDecision? = null

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Stored theme. Unreadable → AUTO, and logs.
     */
    @JvmStatic
    fun theme(ctx: Context): MapTheme = try {
        // getString throws ClassCastException when the stored value is not a string; that lands in
        // the catch below instead of crashing.
        MapTheme.fromKey(prefs(ctx).getString(K_THEME, null)) ?: MapTheme.AUTO
    } catch (e: Exception) {
        log("[NIGHT] unreadable preference, using automatic: ${e.message}")
        MapTheme.AUTO
    }

    /**
     * Persists [theme], resolves the map to day/night with it and, if there
     * is a live session with a night sink, sends it to Android Auto. Returns
     * the derived day/night, also when there is no session (the next
     * connection resolves with [isNightNow]).
     */
    @JvmStatic
    fun set(ctx: Context, theme: MapTheme): Boolean {
        // apply() writes to disk later but updates the in-memory values at once, so isNightNow on
        // the next line already sees the new theme.
        prefs(ctx).edit().putString(K_THEME, theme.key).apply()
        val night = isNightNow(ctx)
        val sendNight = ProjectionSessions.current?.link?.sinks?.night
        if (sendNight != null) {
            try {
                // A failing sink is only logged. The derived day/night is still returned and the
                // preference stays saved.
                sendNight(night)
                log("[NIGHT] theme ${theme.key}: ${label(night)} map sent to Android Auto")
            } catch (e: Exception) {
                log("[NIGHT] theme ${theme.key}: failed to send to Android Auto: ${e.message}")
            }
        } else {
            log("[NIGHT] theme ${theme.key} saved (no Android Auto session; applies on connect)")
        }
        return night
    }

    /**
     * Map day/night, composing:
     *  1. test flag (if present and valid) — wins over everything;
     *  2. user theme (fixed LIGHT/DARK ignores the sun; AUTO);
     *  3. AUTO: sunrise/sunset computed from the last location, or — without
     *     a location — the fallback 18h-6h in the device's local time zone.
     */
    @JvmStatic
    fun isNightNow(ctx: Context): Boolean {
        // One instant for both the sun and the fallback, so they judge the same moment.
        val now = System.currentTimeMillis()
        val zone = TimeZone.getDefault()
        val zones = zone.asTimeZoneSource()
        // The sun lambda, and with it the location lookup, only runs for AUTO without a flag.
        val result = NightRule.decide(
            flag = readFlag(),
            theme = theme(ctx),
            solarNight = {
                lastLocation(ctx)?.let { Sun.isNight(now, it.latitude, it.longitude, zones) }
            },
            nightWithoutLocation = { Sun.isNightWithoutLocation(now, zones) },
        )
        // Compares night and source together, so a switch from SUN to FIXED_HOURS with the same
        // night is logged too.
        if (result != lastLogged) {
            lastLogged = result
            log("[NIGHT] map ${label(result.night)} (${reason(result.source)})")
        }
        return result.night
    }

    /** Parses the test flag. Absent → null (let the theme decide). */
    private fun readFlag(): Boolean? {
        // An absent flag returns quietly. A present but invalid one is logged on every call.
        val content = HomeTestFlags.current.text(FORCE_FLAG) ?: return null
        val verdict = NightRule.readFlag(content)
        if (verdict == null) log("[NIGHT] $FORCE_FLAG ignored: content must be \"night\" or \"day\"")
        return verdict
    }

    // --- boundary (Android) ---

    /** Last location known by the phone, most recent among the providers. */
    internal fun lastLocation(ctx: Context): Location? {
        val lm = ctx.applicationContext.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
            ?: return null
        // The newest fix by time wins, whatever its accuracy. No fix from any provider gives null.
        return PROVIDERS
            .mapNotNull {
                // This `return null` leaves lastLocation itself, not just the lambda, so a
                // SecurityException on one provider drops all providers.
                try {
                    lm.getLastKnownLocation(it)
                } catch (e: SecurityException) {
                    // Without location permission there is no location; automatic
                    // falls back to 18h-6h.
                    return null
                } catch (e: IllegalArgumentException) {
                    // A provider this device lacks is skipped; the other providers are still read.
                    null
                }
            }
            .maxByOrNull { it.time }
    }

    private val PROVIDERS = listOf(
        LocationManager.GPS_PROVIDER,
        LocationManager.NETWORK_PROVIDER,
        LocationManager.PASSIVE_PROVIDER,
    )

    /** Day/night label for logs ("DARK"/"LIGHT" in the map theme). */
    private fun label(night: Boolean) = if (night) "DARK" else "LIGHT"

    /** Why the map is in day/night, in logs. */
    private fun reason(source: NightSource) = when (source) {
        NightSource.TEST_FLAG -> "test flag $FORCE_FLAG"
        NightSource.FIXED_THEME -> "fixed theme in Settings"
        NightSource.SUN -> "automatic: sunrise/sunset at the last location"
        NightSource.FIXED_HOURS -> "automatic without location: 18h-6h"
    }

    private fun log(msg: String) = DashOverlay.log(msg)
}
