package com.albeto.bikestore

/**
 * Notified on every published change to the active dash. Callbacks run on the
 * publishing thread while it holds the dock's lock; the lock is reentrant, so a
 * listener may read the dock back ([ActiveDashState.snapshot]) or change it from
 * within the callback, and the nested change is delivered after the current one.
 */
fun interface ActiveDashListener<in P : Any> {
    /**
     * The snapshot is already current when delivered, so reading the dock back returns it or a
     * newer one.
     */
    fun onActiveDashChanged(snapshot: DashSnapshot<P>)
}
