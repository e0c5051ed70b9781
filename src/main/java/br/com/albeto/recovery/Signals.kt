package br.com.albeto.recovery

/**
 * The latest view of every staleness signal the watchdog needs. A pure snapshot
 * of plain values (times as "ms elapsed" since some past moment) so the decision
 * logic has no Android dependency.
 */
data class Signals(
    val nowMs: Long,
    /** The projection controller is running (has not been stopped). */
    val projecting: Boolean,
    /** The rider stopped projecting on purpose. */
    val userExited: Boolean = false,
    val aaSessionAlive: Boolean,
    /** A real (non-empty) AA frame was decoded since the session started. */
    val aaHasDecoded: Boolean,
    /** ms since the last decoded AA frame. */
    val msWithoutAaFrame: Long,
    /** ms since the last input the phone sent into AA. */
    val msWithoutAaInput: Long = Long.MAX_VALUE,

    /** The active bike link rides Wi-Fi. */
    val bikeWifi: Boolean,
    val bikeConnected: Boolean,
    /** The transport has already announced a reconnect attempt of its own. */
    val bikeReconnecting: Boolean,
    val bikeGaveUp: Boolean,
    /** ms since the last frame reached the display. */
    val msWithoutBikeFrame: Long,
)
