package com.albeto.bikelink.session

import com.albeto.bikelink.platform.Endpoint

/** The things the engine asks its platform to do. */
sealed class EngineAction {
    /** Open listeners on the given [ports]. */
    data class OpenListeners(val ports: List<Int>) : EngineAction()
    data object CloseListeners : EngineAction()

    /** Run discovery and wait up to [timeoutMs] for a result. */
    data class Discover(val token: Int, val timeoutMs: Long) : EngineAction()

    /**
     * Connect to [endpoint], send [request]'s bytes, and resolve with the reply. Connect and
     * reply have separate timeouts.
     */
    class Probe(
        val token: Int,
        val endpoint: Endpoint,
        val request: ByteArray,
        val connectTimeoutMs: Long,
        val replyTimeoutMs: Long,
    ) : EngineAction()

    /**
     * Like Probe, this is a plain class rather than a data class, so equality is by identity: two
     * sends carrying equal bytes never compare equal.
     */
    class Send(val connection: Int, val data: ByteArray) : EngineAction()
    data class Close(val connection: Int) : EngineAction()
    data class Notify(val event: LinkEvent) : EngineAction()
}
