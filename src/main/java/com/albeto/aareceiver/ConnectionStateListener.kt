package com.albeto.aareceiver

/**
 * Every method has an empty default, so implementers override only the events they need.
 */
interface ConnectionStateListener {
    fun onStateChanged(state: ConnectionState) {}
    fun onSessionEnded(reason: EndReason, detail: String?) {}

    /** A dial attempt failed. */
    fun onDialFailed(cause: String) {}

    /** The dialler is waiting [delayMs] before the next connect attempt. */
    fun onNextDialScheduled(delayMs: Long) {}
}
