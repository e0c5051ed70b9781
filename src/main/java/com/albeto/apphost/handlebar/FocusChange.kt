package com.albeto.apphost.handlebar

/** A change reported for a focus request. */
enum class FocusChange {
    /**
     * Delivered later through the callback given to FocusPort.request.
     */
    GAINED,
    LOST,
    LOST_TRANSIENT,
    LOST_CAN_DUCK,
}
