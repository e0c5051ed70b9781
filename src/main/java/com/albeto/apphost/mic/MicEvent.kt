package com.albeto.apphost.mic

/** Observable outcomes of the microphone. */
sealed interface MicEvent {
    data class Opened(val route: MicRoute) : MicEvent
    data class OpenFailed(val reason: MicOpenFailure, val detail: String? = null) : MicEvent
    /**
     * Counts for the whole session that just ended.
     */
    data class Stopped(val reason: MicStopReason, val sent: Long, val dropped: Long) : MicEvent
    /**
     * Running totals, not increments.
     */
    data class BlocksSent(val total: Long) : MicEvent
    data class BlocksDropped(val total: Long) : MicEvent

    /** The bike refused the requested microphone type. */
    data object MicrophoneTypeRefused : MicEvent

    /** Routing the audio input failed; [detail] says why. */
    data class RoutingFailed(val detail: String) : MicEvent
}
