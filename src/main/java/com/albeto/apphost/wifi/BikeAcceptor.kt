/*
 * Wraps a listening ServerSocket and exposes its bound port. Each accepted socket becomes a
 * BikeConnection after passing through TcpKeepAlive.apply.
 */
package com.albeto.apphost.wifi

import java.net.ServerSocket

class BikeAcceptor internal constructor(
    private val server: ServerSocket,
    private val errorFactory: (String, Throwable?) -> Exception,
) {
    val port: Int get() = server.localPort

    /** Blocks until a bike connection arrives. */
    fun accept(): BikeConnection {
        val socket = try {
            server.accept()
        } catch (e: Exception) {
            // Any accept failure is rethrown through errorFactory as "acceptor closed", with the
            // cause attached.
            throw errorFactory("acceptor closed", e)
        }
        return BikeConnection(socket, errorFactory, TcpKeepAlive.apply(socket))
    }

    fun close() {
        BikeNetworkSockets.closeQuietly(server)
    }
}
