/*
 * Holds one process-wide BikeStore, opened lazily by get or swapped by replace. A single margins
 * listener stays attached to whichever store is current, so margin changes refresh the active
 * session's screen margins.
 */
package br.com.albeto.projection.dash

import android.content.Context
import br.com.albeto.projection.session.ProjectionSessions
import com.albeto.bikestore.BikeStore
import com.albeto.bikestore.MarginsListener
import com.albeto.bikestore.prefs.BikeStores

object DashStore {

    @Volatile
    private var store: BikeStore? = null

    private val lock = Any()

    private val marginsChanged = MarginsListener {
        ProjectionSessions.current?.link?.pipeline?.refreshScreenMargins()
    }

    /**
     * The volatile read skips the lock once a store exists. The second check inside the lock stops
     * two threads from each opening a store.
     */
    fun get(context: Context): BikeStore =
        store ?: synchronized(lock) {
            store ?: install(BikeStores.open(context))
        }

    fun replace(replacement: BikeStore): BikeStore = synchronized(lock) {
        install(replacement)
    }

    // Moves the margins listener from the previous store to the new one.
    private fun install(next: BikeStore): BikeStore {
        store?.margins()?.removeListener(marginsChanged)
        next.margins().addListener(marginsChanged)
        store = next
        return next
    }
}
