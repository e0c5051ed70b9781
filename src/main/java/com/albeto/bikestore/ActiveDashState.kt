package com.albeto.bikestore

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Thread-safe holder for the active dash: the bound [DashSnapshot.active]
 * payload and its [DashSnapshot.activeFrame], plus an optional session-held
 * [DashSnapshot.pin].
 *
 * [snapshot] reads the current state with one volatile read. Changes ([change],
 * [changeDuringSession], [clearPin]) replace it under the dock's lock, and a
 * publish equal to the current snapshot is a no-op (no notification). Listeners
 * hear each genuine change once, in publish order, through a drain queue; a
 * listener may call back into the dock, and the nested change is queued and
 * delivered by the same drain.
 */
class ActiveDashState<P : Any>(defaultValue: P, defaultFrame: Frame) {

    /**
     * Synchronized monitors are reentrant, which is what lets a listener publish again from inside
     * a callback without deadlocking.
     */
    private val lock = Any()
    /**
     * Copy-on-write, so a listener can add or remove listeners during delivery without disturbing
     * the loop that is iterating them.
     */
    private val listeners = CopyOnWriteArrayList<ActiveDashListener<P>>()

    // Snapshots waiting for delivery, touched only under [lock]. Only the
    // caller that set [delivering] drains the queue.
    private val pending = ArrayDeque<DashSnapshot<P>>()
    private var delivering = false

    /**
     * Volatile so snapshot() sees the latest publish without taking the lock; writes happen only
     * under the lock.
     */
    @Volatile
    private var current = DashSnapshot<P>(defaultValue, defaultFrame, pin = null)

    fun snapshot(): DashSnapshot<P> = current

    /** The frame in effect: the held pin if there is one, else the active frame. */
    fun effectiveFrame(sessionDensity: Int?): Frame = current.effectiveFrame(sessionDensity)

    /**
     * Publishes [value] and [frame], keeping the held pin.
     */
    fun change(value: P, frame: Frame): Boolean = synchronized(lock) {
        publish(
            DashSnapshot(
                value, frame,
                pin = current.pin,
            )
        )
    }

    /**
     * Publishes [value] and [frame] during a session. A held pin is kept; with
     * no pin held, the frame in effect at [sessionDensity] is pinned unless the
     * new frame at that density is the same.
     */
    fun changeDuringSession(value: P, frame: Frame, sessionDensity: Int?): Boolean =
        synchronized(lock) {
            val current = this.current
            val pin = current.pin ?: run {
                val held = current.effectiveFrame(sessionDensity)
                // Example: active 1920x720 @240, new frame 1920x720 @160, density 160. Both
                // resolve to @160 and match, so nothing is pinned.
                if (frame.withDensity(sessionDensity) == held) null else held
            }
            publish(
                DashSnapshot(
                    value,
                    frame,
                    pin,
                )
            )
        }

    /**
     * Clears a held pin. Publishes and returns true only if a pin was held.
     */
    fun clearPin(): Boolean = synchronized(lock) {
        val current = this.current
        if (current.pin != null) {
            publish(DashSnapshot(current.active, current.activeFrame, pin = null))
            true
        } else {
            false
        }
    }

    /**
     * Registers a listener for published snapshots; registering the same
     * listener twice has no effect.
     */
    fun addListener(listener: ActiveDashListener<P>) {
        listeners.addIfAbsent(listener)
    }

    fun removeListener(listener: ActiveDashListener<P>) {
        listeners.remove(listener)
    }

    /**
     * Makes [snapshot] current and queues it. The caller that finds no drain
     * running delivers the queue until it empties, including snapshots queued
     * by listeners during delivery. Returns false if nothing changed.
     */
    private fun publish(snapshot: DashSnapshot<P>): Boolean {
        // Equality covers payload, active frame and pin, so republishing the same values notifies
        // nobody.
        if (snapshot == current) return false
        current = snapshot
        pending.addLast(snapshot)
        // A nested publish from a listener returns here. The outer drain delivers it after the
        // snapshot in progress.
        if (delivering) return true
        delivering = true
        // Only RuntimeException is collected. An Error ends delivery and leaves the rest of the
        // queue for the next drain.
        var first: RuntimeException? = null
        try {
            // A callback can publish again; its snapshot is queued and
            // delivered by this loop before it ends.
            var next = pending.removeFirstOrNull()
            while (next != null) {
                for (listener in listeners) {
                    try {
                        listener.onActiveDashChanged(next)
                    } catch (e: RuntimeException) {
                        // A failing listener must not starve the later
                        // listeners; the first failure is rethrown once
                        // delivery ends.
                        if (first == null) first = e
                    }
                }
                next = pending.removeFirstOrNull()
            }
        } finally {
            // Reset even when an Error escapes, so a later publish can start a new drain.
            delivering = false
        }
        // Thrown only once the queue is empty, after the change is already current and every
        // listener has heard it.
        if (first != null) throw first
        return true
    }
}
