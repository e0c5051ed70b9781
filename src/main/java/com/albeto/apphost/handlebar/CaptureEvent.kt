/*
 * Closed set of events the capture code can report. Because the interface is sealed, a `when`
 * expression over CaptureEvent must cover every case, so any new event has to be handled there.
 * Cases with no payload are objects, and the rest carry the values observed.
 */
package com.albeto.apphost.handlebar

/** Observable capture events. */
sealed interface CaptureEvent {
    /**
     * As a data object it gets a toString equal to its name, like the data classes beside it.
     */
    data object BluetoothTurnedOn : CaptureEvent
    data class CaptureOn(val style: CaptureStyle) : CaptureEvent
    data object CaptureOff : CaptureEvent
    data class FocusLost(val change: FocusChange, val reclaimInMs: Long) : CaptureEvent
    data object FocusReclaimed : CaptureEvent
    data class FocusRequested(val granted: Boolean) : CaptureEvent
    data object SilentAudioRestarted : CaptureEvent
    data class OtherPlayerStarted(val restartInMs: Long) : CaptureEvent
    data object Reannounced : CaptureEvent
    data object ReannounceSkipped : CaptureEvent
    data class KeyAccepted(val command: HandlebarCommand) : CaptureEvent
    data class TransportForwarded(val command: TransportCommand, val action: PlayerAction) : CaptureEvent
    data class TransportIgnored(val command: TransportCommand) : CaptureEvent
    /** One of our own platform calls threw: what was called and the error it gave. */
    data class PlatformCallFailed(val what: String, val error: String) : CaptureEvent
    data object BluetoothOff : CaptureEvent
    data object ShutDown : CaptureEvent
}
