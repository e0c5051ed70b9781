package com.albeto.apphost.mic

/**
 * Reported in MicEvent.Stopped together with the sent and dropped counts.
 */
public enum class MicStopReason {
    /** Stopped on request. */
    CLOSED,
    /** The recorder kept failing. */
    RECORDER_DEAD,
}
