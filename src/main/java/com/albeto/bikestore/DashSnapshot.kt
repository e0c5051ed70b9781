package com.albeto.bikestore

/**
 * One published read of the dock: the [active] payload, its [activeFrame], and
 * the held [pin], if any.
 */
class DashSnapshot<out P : Any>(
    val active: P,
    val activeFrame: Frame,
    val pin: Frame?
) {
    /**
     * The frame in effect: the pin if held, else the active frame, at
     * [sessionDensity].
     */
    fun effectiveFrame(sessionDensity: Int?): Frame =
        (pin ?: activeFrame).withDensity(sessionDensity)

    /**
     * This equality lets ActiveDashState skip unchanged publishes. The payload is compared with
     * its own equals.
     */
    override fun equals(other: Any?): Boolean =
        other is DashSnapshot<*> && other.active == active &&
            other.activeFrame == activeFrame && other.pin == pin

    override fun hashCode(): Int =
        (active.hashCode() * 31 + activeFrame.hashCode()) * 31 + (pin?.hashCode() ?: 0)

    /**
     * The payload is left out.
     */
    override fun toString(): String =
        "DashSnapshot(activeFrame=$activeFrame, pin=$pin)"
}
