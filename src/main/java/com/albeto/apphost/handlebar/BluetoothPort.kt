package com.albeto.apphost.handlebar

import com.albeto.apphost.time.Cancellable

/**
 * Bluetooth adapter state.
 */
interface BluetoothPort {
    /** Whether the Bluetooth adapter is on, or `null`. */
    fun isOn(): Boolean?

    /**
     * Observe Bluetooth turning on.
     */
    fun watchTurnedOn(onTurnedOn: () -> Unit): Cancellable
}
