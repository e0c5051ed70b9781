package br.com.albeto.projection.session

// The AA session the dash is showing, started right after the handshake.
interface AaReceiverHandle {
    /**
     * A single callback slot; assigning it replaces any earlier listener.
     */
    var onSessionEnded: ((userExit: Boolean) -> Unit)?
    fun start()
    fun stop()

    /** Restart the AA session in place. `false` if it was not restarted. */
    fun restartSession(reason: String): Boolean

    /** Open the session's channels again after an AA process exit. */
    fun reopenAfterExit()

    /** ms since the last AA video frame arrived. */
    fun msWithoutAaFrame(): Long

    /** ms since the last AA input event arrived. */
    fun msWithoutAaInput(): Long
}
