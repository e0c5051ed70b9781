package com.albeto.bikestore

import java.util.concurrent.CopyOnWriteArrayList

/**
 * The user-adjustable screen-margin inset. Until the user customises the
 * margins, [read] falls back to the given defaults. See [MarginRules].
 */
class ScreenMargins(private val store: KeyValueStore) {

    private val lock = Any()
    private val listeners = CopyOnWriteArrayList<MarginsListener>()

    /**
     * The margins to apply, given the [defaults] of the currently-active
     * profile: the user's saved per-side inset while they're customising, else
     * the profile default. Atomic.
     */
    fun read(defaults: Margins): EffectiveMargins = synchronized(lock) {
        // Read under the same lock as set, so the flag and the four sides come from one write.
        MarginRules.effective(
            flag = store.getBoolean(KEY_CUSTOMISED).valueOrNull(),
            anyEdgeKeyPresent = EDGE_KEYS.any(store::contains),
            top = store.getInt(KEY_TOP).valueOrNull(),
            bottom = store.getInt(KEY_BOTTOM).valueOrNull(),
            left = store.getInt(KEY_LEFT).valueOrNull(),
            right = store.getInt(KEY_RIGHT).valueOrNull(),
            defaults = defaults,
        )
    }

    /**
     * Record user-customised margins (each side clamped to the ceiling) and
     * notify listeners. One atomic write, so a concurrent [read] never sees a
     * torn vector.
     */
    fun set(top: Int, bottom: Int, left: Int, right: Int) {
        synchronized(lock) {
            store.edit()
                .putBoolean(KEY_CUSTOMISED, true)
                .putInt(KEY_TOP, MarginRules.clamp(top))
                .putInt(KEY_BOTTOM, MarginRules.clamp(bottom))
                .putInt(KEY_LEFT, MarginRules.clamp(left))
                .putInt(KEY_RIGHT, MarginRules.clamp(right))
                .apply()
        }
        // Listeners run after the lock is released, so a slow listener never holds up other
        // readers or writers.
        notifyListeners()
    }

    /**
     * Record user-customised margins (each side clamped to the ceiling) and
     * notify listeners. Delegates to [set].
     */
    fun set(margins: Margins) {
        set(margins.top, margins.bottom, margins.left, margins.right)
    }

    /** Revert to the per-profile defaults and notify listeners. Atomic. */
    fun reset() {
        // Only the flag is cleared; the saved sides stay in the store and still count as stored
        // edges.
        synchronized(lock) { store.putBoolean(KEY_CUSTOMISED, false) }
        notifyListeners()
    }

    /** Subscribe to margin changes, in registration order. Idempotent. */
    fun addListener(listener: MarginsListener) {
        // Registering the same listener twice is a no-op, so it is notified once per change.
        listeners.addIfAbsent(listener)
    }

    fun removeListener(listener: MarginsListener) {
        listeners.remove(listener)
    }

    private fun notifyListeners() {
        // Iterates a snapshot of the list, so a listener may add or remove listeners during
        // notification without a ConcurrentModificationException.
        for (listener in listeners) listener.onMarginsChanged()
    }

    private companion object {
        /** Whether the user has customised the margins. */
        const val KEY_CUSTOMISED = "customised"

        /** One key per side. */
        const val KEY_TOP = "top"
        const val KEY_BOTTOM = "bottom"
        const val KEY_LEFT = "left"
        const val KEY_RIGHT = "right"
        /**
         * Must list every side key, or read can miss a stored edge when checking whether any
         * exists.
         */
        val EDGE_KEYS = listOf(KEY_TOP, KEY_BOTTOM, KEY_LEFT, KEY_RIGHT)
    }
}
