package com.albeto.apphost.mic

/**
 * Reported in MicEvent.Opened to say which input is capturing.
 */
public enum class MicRoute {
    /** The phone's own microphone. */
    PHONE,

    /** A Bluetooth SCO headset microphone. */
    BLUETOOTH_HEADSET,
}
