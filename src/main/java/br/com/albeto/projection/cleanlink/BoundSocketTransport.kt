package br.com.albeto.projection.cleanlink

import com.albeto.bikelink.platform.ConnectionAcceptor
import com.albeto.bikelink.platform.Endpoint
import com.albeto.bikelink.platform.LinkTransport
import com.albeto.bikelink.platform.StreamConnection
import com.albeto.bikelink.platform.TransportException

import java.io.Closeable
import java.io.IOException
import java.net.BindException
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException

/**
 * [LinkTransport] over plain `java.net` sockets.
 *
 * Listeners bind to [localAddress] (null binds the wildcard). Outgoing sockets get [binder]
 * applied before they connect; accepted sockets are handed to [tuner].
 *
 * SO_REUSEADDR is on except on Windows, where it would let a second listener share a busy
 * port. [lastListenFailure] records why the last [listen] failed.
 */
class BoundSocketTransport(
    private val localAddress: InetAddress? = null,
    private val binder: SocketBinder = SocketBinder.NONE,
    private val tuner: SocketTuner = SocketTuner.KEEP_ALIVE,
) : LinkTransport {

    /**
     * The last [listen] bind failure, or null after a successful bind — read right after a
     * [TransportException] to tell a port already in use from other bind failures.
     */
    @Volatile
    var lastListenFailure: ListenFailure? = null
        private set

    override fun listen(port: Int): ConnectionAcceptor {
        // The socket is created unbound because SO_REUSEADDR only takes effect if it is set before
        // bind.
        val server = ServerSocket()
        try {
            // SO_REUSEADDR is off on Windows only (see class doc)
            server.reuseAddress = REUSE_ADDRESS
            server.bind(InetSocketAddress(localAddress, port), BACKLOG)
        } catch (e: IOException) {
            // Closes the unbound server so a failed bind does not leak the socket.
            closeQuietly(server)
            // EADDRINUSE → the stable "Address already in use" BindException
            val inUse = e is BindException &&
                e.message.orEmpty().contains("in use", ignoreCase = true)
            lastListenFailure = ListenFailure(port, inUse, e.message.orEmpty())
            throw TransportException("cannot listen on port $port: ${e.message}", e)
        }
        // Cleared on success so a later read never reports a failure from an earlier listen.
        lastListenFailure = null
        return Acceptor(server)
    }

    private inner class Acceptor(private val server: ServerSocket) : ConnectionAcceptor {
        /** The bound port — the ephemeral one when listened on 0. */
        override val port: Int get() = server.localPort

        override fun accept(): StreamConnection {
            val peer = try {
                server.accept() // blocks until a peer connects or this acceptor closes
            } catch (e: IOException) {
                throw TransportException("accept failed: ${e.message}", e)
            }
            try {
                // Nagle off
                peer.tcpNoDelay = true
            } catch (e: IOException) {
                // Closes the accepted peer so a configuration failure does not leak it.
                closeQuietly(peer)
                throw TransportException("cannot configure the accepted socket: ${e.message}", e)
            }
            // Tuner faults propagate as the tuner throws them, after the peer is closed
            try {
                tuner.tune(peer)
            } catch (e: Throwable) {
                closeQuietly(peer)
                throw e
            }
            return SocketConnection(peer)
        }

        override fun close() = closeQuietly(server)
    }

    /** Connects a fresh socket with [binder] applied to it. */
    override fun connect(endpoint: Endpoint, timeoutMillis: Long): StreamConnection {
        val socket = Socket()
        try {
            binder.bind(socket)
            socket.tcpNoDelay = true
            // Socket.connect treats 0 as wait forever and rejects negatives, so the timeout is
            // clamped to 1 ms to Int.MAX_VALUE. For example, 0 becomes 1 and 5_000_000_000 becomes
            // 2147483647.
            val timeout = timeoutMillis.coerceIn(1L, Int.MAX_VALUE.toLong()).toInt()
            socket.connect(InetSocketAddress(endpoint.host, endpoint.port), timeout)
        } catch (e: IOException) {
            closeQuietly(socket)
            throw TransportException("cannot connect to ${endpoint.host}:${endpoint.port}: ${e.message}", e)
        } catch (e: RuntimeException) {
            // an unchecked fault must not leak the fresh socket either — close, then
            // surface it as the transport contract
            closeQuietly(socket)
            throw TransportException("cannot connect to ${endpoint.host}:${endpoint.port}: $e", e)
        }
        return SocketConnection(socket)
    }

    private class SocketConnection(private val socket: Socket) : StreamConnection {
        private val input = socket.getInputStream()
        private val output = socket.getOutputStream()

        /** The peer's address, captured once at construction; empty when there is none. */
        override val remoteHost: String = socket.inetAddress?.hostAddress.orEmpty()

        /** SO_TIMEOUT, clamped to the Int range. */
        override fun setReadTimeout(millis: Long) {
            try {
                // Unlike connect, 0 is allowed here and means no read timeout. Negative values
                // clamp to 0, which disables the timeout rather than failing.
                socket.soTimeout = millis.coerceIn(0L, Int.MAX_VALUE.toLong()).toInt()
            } catch (e: IOException) {
                throw TransportException("cannot set the read timeout: ${e.message}", e)
            }
        }

        /**
         * Returns -1 at end of stream, passed through unchanged.
         */
        override fun read(buffer: ByteArray): Int = try {
            input.read(buffer)
        } catch (e: SocketTimeoutException) {
            throw TransportException("read timed out", e)
        } catch (e: IOException) {
            throw TransportException("read failed: ${e.message}", e)
        }

        override fun write(data: ByteArray) {
            try {
                output.write(data)
                // Flushes so each write leaves the stream buffer immediately.
                output.flush()
            } catch (e: IOException) {
                throw TransportException("write failed: ${e.message}", e)
            }
        }

        override fun close() = closeQuietly(socket)
    }

    private companion object {
        const val BACKLOG = 8
        /** SO_REUSEADDR stays off on Windows, where it lets a busy port be shared. */
        val REUSE_ADDRESS = !(System.getProperty("os.name") ?: "").startsWith("Windows")

        fun closeQuietly(closeable: Closeable) {
            try { closeable.close() } catch (e: IOException) { /* already shutting down — ignore */ }
        }
    }
}

/**
 * The dash host on the network of [localAddress]: the `.1` address of its /24, or null when
 * the address is not a routable IPv4 one (missing, IPv6, loopback or wildcard).
 */
fun dashHostOn(localAddress: InetAddress?): String? {
    // Null for IPv6 and for a null address.
    val v4 = localAddress as? Inet4Address ?: return null
    val bytes = v4.address ?: return null
    if (v4.isLoopbackAddress || v4.isAnyLocalAddress) return null
    return "${bytes[0].toInt() and 0xff}.${bytes[1].toInt() and 0xff}.${bytes[2].toInt() and 0xff}.1"
}
