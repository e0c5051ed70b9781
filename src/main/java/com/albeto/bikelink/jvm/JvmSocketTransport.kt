package com.albeto.bikelink.jvm

import com.albeto.bikelink.platform.ConnectionAcceptor
import com.albeto.bikelink.platform.Endpoint
import com.albeto.bikelink.platform.LinkTransport
import com.albeto.bikelink.platform.StreamConnection
import com.albeto.bikelink.platform.TransportException
import com.albeto.bikelink.session.KeepAlivePolicy
import java.io.Closeable
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketOption
import java.net.SocketTimeoutException
import jdk.net.ExtendedSocketOptions

/**
 * JVM [LinkTransport]: raw [Socket]/[ServerSocket] with the link's keepalive and
 * nodelay policy, so a wedged TCP connection fails sooner than with the OS
 * keepalive defaults.
 *
 * The keepalive tuning goes through [ExtendedSocketOptions] and is silently skipped
 * where unsupported.
 *
 * [bindAddress] pins both the listener and the connect source; `null` binds the
 * wildcard address.
 */
class JvmSocketTransport(
    private val bindAddress: InetAddress? = null,
    private val keepAlive: KeepAlivePolicy = KeepAlivePolicy(),
) : LinkTransport {

    override fun listen(port: Int): ConnectionAcceptor {
        val server = ServerSocket()
        try {
            // This must be set before bind to take effect.
            server.reuseAddress = !IS_WINDOWS
            // A null bindAddress binds the wildcard address. Port 0 picks an ephemeral port,
            // readable through Acceptor.port.
            server.bind(InetSocketAddress(bindAddress, port), BACKLOG)
        } catch (e: IOException) {
            // The caller never receives the socket on failure, so it is closed here.
            closeQuietly(server)
            throw TransportException("cannot listen on port $port: ${e.message}", e)
        }
        return Acceptor(server)
    }

    override fun connect(endpoint: Endpoint, timeoutMillis: Long): StreamConnection {
        val socket = Socket()
        try {
            // Port 0 lets the OS choose the local port; only the source address is pinned.
            if (bindAddress != null) socket.bind(InetSocketAddress(bindAddress, 0))
            socket.tcpNoDelay = true // our own small message framing is never coalesced
            applyKeepAlive(socket)
            // connect takes an Int, and 0 would mean no timeout, so the value is clamped to
            // 1..Int.MAX_VALUE. For example, 0 becomes 1 ms and 3_000_000_000 becomes 2147483647.
            socket.connect(
                InetSocketAddress(endpoint.host, endpoint.port),
                timeoutMillis.coerceIn(1, Int.MAX_VALUE.toLong()).toInt(),
            )
        } catch (e: IOException) {
            closeQuietly(socket)
            throw TransportException("cannot connect to ${endpoint.host}:${endpoint.port}: ${e.message}", e)
        } catch (e: IllegalArgumentException) {
            closeQuietly(socket)
            throw TransportException("bad endpoint ${endpoint.host}:${endpoint.port}", e)
        }
        return Connection(socket)
    }

    private fun applyKeepAlive(socket: Socket) {
        // Set on each connected socket; the listener's settings are not copied to it.
        socket.keepAlive = true
        // SO_KEEPALIVE alone arms the system-default timers; tighten them so a dead
        // peer surfaces as a socket error sooner. Skip each option where the
        // platform does not support it.
        setIfSupported(socket, ExtendedSocketOptions.TCP_KEEPIDLE, keepAlive.idleSeconds)
        setIfSupported(socket, ExtendedSocketOptions.TCP_KEEPINTERVAL, keepAlive.intervalSeconds)
        setIfSupported(socket, ExtendedSocketOptions.TCP_KEEPCOUNT, keepAlive.probes)
    }

    private fun setIfSupported(socket: Socket, option: SocketOption<Int>, value: Int) {
        try {
            if (socket.supportedOptions().contains(option)) socket.setOption(option, value)
        } catch (_: IOException) {
            // Best effort: the OS defaults stay in place.
        } catch (_: UnsupportedOperationException) {
        }
    }

    private inner class Acceptor(private val server: ServerSocket) : ConnectionAcceptor {
        /**
         * The actual bound port, which differs from the requested one when listen was given 0.
         */
        override val port: Int get() = server.localPort

        override fun accept(): StreamConnection {
            val socket = try {
                // Blocks until a peer connects or the server socket is closed.
                server.accept()
            } catch (e: IOException) {
                // Also reached when close() unblocks the accept.
                throw TransportException("accept failed: ${e.message}", e)
            }
            try {
                socket.tcpNoDelay = true
                applyKeepAlive(socket) // accepted sockets do NOT inherit the listener's options
            } catch (e: IOException) {
                // The socket is already accepted; close it so a misconfigured option
                // cannot leak one FD per reconnect attempt.
                closeQuietly(socket)
                throw TransportException("cannot configure accepted socket: ${e.message}", e)
            }
            return Connection(socket)
        }

        override fun close() = closeQuietly(server)
    }

    private class Connection(private val socket: Socket) : StreamConnection {
        /**
         * The streams are fetched once. Closing either of them closes the socket.
         */
        private val input = socket.getInputStream()
        private val output = socket.getOutputStream()

        // Captured before any I/O; empty when the stack reports no address.
        override val remoteHost: String = socket.inetAddress?.hostAddress.orEmpty()

        override fun setReadTimeout(millis: Long) {
            try {
                // 0 disables the timeout and blocks indefinitely. Negative values clamp to 0, and
                // values above Int.MAX_VALUE clamp to it.
                socket.soTimeout = millis.coerceIn(0, Int.MAX_VALUE.toLong()).toInt()
            } catch (e: IOException) {
                throw TransportException("cannot set read timeout: ${e.message}", e)
            }
        }

        override fun read(buffer: ByteArray): Int = try {
            // Returns -1 at end of stream and may fill fewer than buffer.size bytes.
            input.read(buffer)
        } catch (e: SocketTimeoutException) {
            throw TransportException("read timed out", e)
        } catch (e: IOException) {
            throw TransportException("read failed: ${e.message}", e)
        }

        override fun write(data: ByteArray) = try {
            output.write(data)
            // Each message is pushed out at once, so with nodelay small frames are not held back.
            output.flush()
        } catch (e: IOException) {
            throw TransportException("write failed: ${e.message}", e)
        }

        override fun close() {
            // Closing the socket unblocks a peer thread reading or writing it.
            closeQuietly(socket)
        }
    }

    private companion object {
        /**
         * The pending-connection queue length passed to bind; the OS may adjust it.
         */
        const val BACKLOG = 8

        // On Windows SO_REUSEADDR lets two processes bind one port at once, so it
        // is only set on other platforms.
        val IS_WINDOWS = (System.getProperty("os.name").orEmpty()).startsWith("Windows")

        /**
         * Close errors are ignored. On failure paths the original error is the one reported.
         */
        fun closeQuietly(closeable: Closeable) {
            try {
                closeable.close()
            } catch (_: IOException) {
            }
        }
    }
}
