package com.albeto.bikestore

/**
 * A platform-neutral key-value store backing the bike store.
 */
interface KeyValueStore {
    fun contains(key: String): Boolean

    /**
     * Callers here unwrap the Lookup with valueOrNull, so a missing key reads as null.
     */
    fun getString(key: String): Lookup<String>

    fun getInt(key: String): Lookup<Int>

    fun getBoolean(key: String): Lookup<Boolean>

    fun edit(): KeyValueEdit

    /** Writes the string in a single edit. */
    fun putString(key: String, value: String) {
        // Each helper opens and applies its own edit, so two calls make two applies. Use edit() to
        // group writes, as DashMemory.forget does.
        edit().putString(key, value).apply()
    }

    /** Writes the int in a single edit. */
    fun putInt(key: String, value: Int) {
        edit().putInt(key, value).apply()
    }

    /** Writes the boolean in a single edit. */
    fun putBoolean(key: String, value: Boolean) {
        edit().putBoolean(key, value).apply()
    }

    /** Removes the key in a single edit. */
    fun remove(key: String) {
        edit().remove(key).apply()
    }
}
