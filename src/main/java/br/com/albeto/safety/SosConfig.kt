package br.com.albeto.safety

import android.content.Context
import android.content.SharedPreferences
import br.com.albeto.projection.DashLogWriter
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Fall/SOS feature settings persisted in [SharedPreferences]: a dedicated prefs file keyed by
 * `enabled` + a single `contacts` JSON-array string. A missing key falls back to a default here.
 */
object SosConfig {
    /**
     * The file and key names locate already-saved settings. Renaming any of them silently resets
     * the feature to off with no contacts.
     */
    private const val PREFS = "albeto_safety"
    private const val K_ENABLED = "enabled"
    private const val K_CONTACTS = "contacts" // JSON array [{name,phone}]

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Whether the opt-in SOS master switch is on (default OFF). */
    @JvmStatic
    fun isEnabled(ctx: Context): Boolean = prefs(ctx).getBoolean(K_ENABLED, false)

    /**
     * Re-runs [onChange] whenever the opt-in toggle flips. Only the `enabled` key is watched;
     * contact edits do not re-trigger it. Returns an unregister handle.
     */
    @JvmStatic
    fun watchEnabled(ctx: Context, onChange: (Boolean) -> Unit): Runnable {
        val prefs = prefs(ctx)
        // Snapshot taken at registration. onChange fires only when the value actually differs, so
        // save rewriting the same enabled value does not trigger it.
        var last = prefs.getBoolean(K_ENABLED, false)
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { p, key ->
            if (key == null || key == K_ENABLED) {
                val now = p.getBoolean(K_ENABLED, false)
                if (now != last) {
                    last = now
                    onChange(now)
                }
            }
        }
        // SharedPreferences keeps listeners only weakly. The returned Runnable captures the
        // listener, so holding the handle keeps the watch alive.
        prefs.registerOnSharedPreferenceChangeListener(listener)
        return Runnable { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
    }

    /** The configured emergency contacts as (name, phone) pairs; empty → parse failure or none set. */
    @JvmStatic
    fun contacts(ctx: Context): List<Pair<String, String>> {
        val raw = prefs(ctx).getString(K_CONTACTS, null) ?: return emptyList()
        return try {
            val arr = JSONArray(raw)
            (0 until arr.length()).mapNotNull { i ->
                val o = arr.optJSONObject(i) ?: return@mapNotNull null
                val phone = o.optString("phone").trim()
                if (phone.isEmpty()) null else Pair(o.optString("name").trim(), phone)
            }
        } catch (e: Exception) {
            // Logged forced, so "feature on but config unreadable" can be told apart from
            // "no contacts configured".
            DashLogWriter.init(ctx)
            DashLogWriter.log("[SOS] unreadable emergency contacts (${e.javaClass.simpleName})", true)
            emptyList()
        }
    }

    /** Persists the settings; contacts with a blank phone are dropped. */
    @JvmStatic
    @Throws(JSONException::class)
    fun save(ctx: Context, enabled: Boolean, contacts: List<Pair<String, String>>) {
        val arr = JSONArray()
        for ((name, phone) in contacts) {
            val p = phone.trim()
            if (p.isNotEmpty()) arr.put(JSONObject().put("name", name.trim()).put("phone", p))
        }
        // Both keys go in one edit, so enabled and contacts change together. apply returns before
        // the disk write finishes.
        prefs(ctx).edit()
            .putBoolean(K_ENABLED, enabled)
            .putString(K_CONTACTS, arr.toString())
            .apply()
    }
}
