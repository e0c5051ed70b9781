package com.albeto.bikestore.prefs

import android.content.Context
import com.albeto.bikestore.BikeStore
import com.albeto.bikestore.KeyValueStore

/**
 * Convenience for real call sites: opens the [BikeStore] from its two
 * shared preferences files.
 */
object BikeStores {
    private const val PREFS_NAME = "albeto_bike"
    /**
     * Changing either file name leaves previously saved values unread.
     */
    private const val MARGIN_PREFS_NAME = "albeto_screen_margins"

    @JvmStatic
    fun open(context: Context): BikeStore {
        // Resolve to the application context, so a transient Activity context
        // is not held by the returned store.
        val app = context.applicationContext ?: context
        // Main settings go to one file; margins are kept apart in the second.
        val store: KeyValueStore = SharedPreferencesKeyValueStore(
            app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        )
        // The margins live in their own file.
        val margins: KeyValueStore = SharedPreferencesKeyValueStore(
            app.getSharedPreferences(MARGIN_PREFS_NAME, Context.MODE_PRIVATE)
        )
        // Falls back to the given context when applicationContext is null.
        return BikeStore(store, margins)
    }
}
