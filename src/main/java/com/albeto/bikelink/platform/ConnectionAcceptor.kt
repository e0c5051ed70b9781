package com.albeto.bikelink.platform

/** A listening endpoint that accepts inbound connections. */
interface ConnectionAcceptor {
    /** The port actually bound. */
    val port: Int

    /** Blocks until a client connects, then returns its stream. */
    @Throws(TransportException::class)
    fun accept(): StreamConnection

    /**
     * Stops listening; unlike accept, it declares no TransportException.
     */
    fun close()
}
