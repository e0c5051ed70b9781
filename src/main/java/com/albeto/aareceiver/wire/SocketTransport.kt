/*
 * Adapts a connected Socket to Transport. read sets the socket timeout on every call and turns a
 * timeout into a return of 0. write flushes each call's bytes immediately. close swallows errors.
 * connect sets socket options before connecting and closes the socket if connecting fails. dialer
 * captures host and port in a Dialer that takes the timeout on each dial.
 */
package com.albeto.aareceiver.wire

import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException

/**
 * A plain TCP [Transport] over [Socket], opened with TCP_NODELAY and keep-alive.
 */
class SocketTransport @Throws(IOException::class) constructor(private val socket: Socket) : Transport {
    private val input = socket.getInputStream()
    private val output = socket.getOutputStream()

    @Throws(IOException::class)
    override fun read(buffer: ByteArray, offset: Int, length: Int, timeoutMs: Int): Int {
        // setSoTimeout(0) means "block forever", so a zero budget is floored to one millisecond.
        socket.soTimeout = maxOf(1, timeoutMs)
        return try {
            input.read(buffer, offset, length)
        } catch (e: SocketTimeoutException) {
            // A timed-out read leaves the socket usable, so the next read can simply wait again.
            0
        }
    }

    @Throws(IOException::class)
    override fun write(bytes: ByteArray) {
        output.write(bytes)
        // The flush pushes the bytes out at once instead of leaving them in a stream buffer.
        output.flush()
    }

    override fun close() {
        try {
            socket.close()
        } catch (_: IOException) {
        }
    }

    companion object {
        @Throws(IOException::class)
        fun connect(host: String, port: Int, timeoutMs: Int): SocketTransport {
            val s = Socket()
            return try {
                // These options are set before connect so that they apply from the first byte.
                s.tcpNoDelay = true
                s.keepAlive = true
                s.connect(InetSocketAddress(host, port), timeoutMs)
                SocketTransport(s)
            } catch (e: IOException) {
                // Closing the unconnected socket before rethrowing keeps a failed dial from
                // holding a file descriptor.
                s.close()
                throw e
            }
        }

        fun dialer(host: String, port: Int): Dialer = Dialer { timeoutMs -> connect(host, port, timeoutMs) }
    }
}
