package com.albeto.bikelink.platform

/**
 * Platform factory for the transport's stream connections, so the common transport code never touches a
 * concrete socket. Outbound connections and listening sockets both originate here.
 */
interface LinkTransport {
    /** Connects to [endpoint], failing the connect if not established within [timeoutMillis]. */
    @Throws(TransportException::class)
    fun connect(endpoint: Endpoint, timeoutMillis: Long): StreamConnection

    /** Opens a listening socket on [port]. */
    @Throws(TransportException::class)
    fun listen(port: Int): ConnectionAcceptor
}
