package com.albeto.apphost.shell

import com.albeto.apphost.time.Cancellable
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Thread-safe running flag.
 *
 * [value] reads are safe from any thread.
 *
 * Listeners are notified on the setting thread immediately after each change.
 * Callers who capture [value] before subscribing and miss a concurrent change
 * must re-read [value] inside the listener to close the gap.
 */
class RunningState {
    @Volatile var value: Boolean = false
        private set
    /**
     * Iteration works on a snapshot, so a listener may add or remove listeners during
     * notification.
     */
    private val listeners = CopyOnWriteArrayList<(Boolean) -> Unit>()

    /** Registers a listener. Returns a [Cancellable] that unregisters it. */
    fun addListener(listener: (Boolean) -> Unit): Cancellable {
        listeners.add(listener)
        return Cancellable { listeners.remove(listener) }
    }

    /** Sets the value and notifies listeners. No-op if value is unchanged. */
    internal fun set(newValue: Boolean) {
        // Setting the current value again notifies nobody, so listeners only see real changes.
        if (value == newValue) return
        value = newValue
        for (l in listeners) l(newValue)
    }
}
