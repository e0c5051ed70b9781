package com.albeto.bikestore.prefs

import android.content.SharedPreferences
import com.albeto.bikestore.KeyValueEdit
import com.albeto.bikestore.KeyValueStore
import com.albeto.bikestore.Lookup

/**
 * Adapts Android [SharedPreferences] to [KeyValueStore].
 *
 * Reads probe for absence with distinct defaults and a cast guard; a stored type
 * other than the requested one yields [Lookup.wrongType] instead of throwing.
 */
class SharedPreferencesKeyValueStore(
    private val prefs: SharedPreferences,
) : KeyValueStore {

    override fun contains(key: String): Boolean = prefs.contains(key)

    // A value of another type reports wrongType instead of throwing.
    override fun getString(key: String): Lookup<String> = try {
        // A null default returns null only when the key is absent.
        val v = prefs.getString(key, null)
        if (v != null) Lookup.of(v) else Lookup.absent()
    } catch (e: ClassCastException) {
        Lookup.wrongType()
    }

    // SharedPreferences has no sentinel-free getInt, so two probes with distinct
    // defaults detect absence: a value other than the first probe's default is
    // stored data; otherwise a non-zero result of the second probe is stored data
    // (it can only be Int.MIN_VALUE), and 0 means the key is absent.
    override fun getInt(key: String): Lookup<Int> = try {
        val first = prefs.getInt(key, FIRST_PROBE)
        if (first != FIRST_PROBE) {
            Lookup.of(first)
        } else {
            val second = prefs.getInt(key, SECOND_PROBE)
            // Stored 5 gives 5 on the first probe; stored Int.MIN_VALUE gives MIN_VALUE then
            // MIN_VALUE; an absent key gives MIN_VALUE then 0. Stored 0 is found on the first
            // probe.
            if (second != SECOND_PROBE) Lookup.of(second) else Lookup.absent()
        }
    } catch (e: ClassCastException) {
        Lookup.wrongType()
    }

    override fun getBoolean(key: String): Lookup<Boolean> = try {
        // Two probes with differing defaults: only an absent key echoes back each
        // default (false, then true); any other result is the stored boolean.
        val asFalse = prefs.getBoolean(key, false)
        val asTrue = prefs.getBoolean(key, true)
        // Stored true gives (true, true), stored false gives (false, false); both return asTrue.
        // Only absence gives (false, true).
        if (asFalse || !asTrue) Lookup.of(asTrue) else Lookup.absent()
    } catch (e: ClassCastException) {
        Lookup.wrongType()
    }

    override fun edit(): KeyValueEdit {
        // One editor per edit(); puts are batched until apply, which updates memory at once and
        // writes to disk asynchronously.
        val editor = prefs.edit()
        return object : KeyValueEdit {
            override fun putString(key: String, value: String): KeyValueEdit {
                editor.putString(key, value); return this
            }

            override fun putInt(key: String, value: Int): KeyValueEdit {
                editor.putInt(key, value); return this
            }

            override fun putBoolean(key: String, value: Boolean): KeyValueEdit {
                editor.putBoolean(key, value); return this
            }

            override fun remove(key: String): KeyValueEdit {
                editor.remove(key); return this
            }

            override fun apply() {
                editor.apply()
            }
        }
    }

    private companion object {
        /**
         * The probes must differ; MIN_VALUE goes first so a stored 0, the commonest value,
         * resolves in one read.
         */
        const val FIRST_PROBE = Int.MIN_VALUE
        const val SECOND_PROBE = 0
    }
}
