package com.albeto.apphost.wifi

import java.io.InputStream
import java.io.OutputStream
import java.net.Socket
import java.net.SocketTimeoutException

/**
 * A connected TCP stream to the bike over the bike network. Returned by
 * [BikeNetworkSockets.connect]; the protocol layer speaks its framed messages over it without
 * knowing a Network is involved. Every platform failure becomes a host error.
 *
 * [keepAliveTuned] tells whether the connection was marked as keep-alive tuned by its creator;
 * default connections are not.
 */
class BikeConnection internal constructor(
    private val socket: Socket,
    private val errorFactory: (String, Throwable?) -> Exception,
    val keepAliveTuned: Boolean = false
) {
    /**
     * Opened on first use inside read's try block, so a stream that cannot be opened is reported
     * as a host error like any other read failure.
     */
    private val input: InputStream by lazy { socket.getInputStream() }
    private val output: OutputStream by lazy { socket.getOutputStream() }

    /**
     * Empty when the socket reports no remote address.
     */
    val remoteHost: String =
        socket.inetAddress?.hostAddress ?: ""

    /** The kernel read time-out of [read], clamped to the range a socket accepts. */
    fun setReadTimeout(millis: Long) {
        try {
            // Zero means no time-out, so a negative value waits forever; a value above Int range,
            // e.g. 5_000_000_000, becomes Int.MAX_VALUE.
            socket.soTimeout = millis.coerceIn(0, Int.MAX_VALUE.toLong()).toInt()
        } catch (e: Exception) {
            throw errorFactory("cannot set the read time-out", e)
        }
    }

    /** Reads up to a buffer's worth of bytes; -1 is a clean EOF. A time-out surfaces distinctly
     * from other read failures. */
    fun read(buffer: ByteArray): Int {
        return try {
            input.read(buffer)
        } catch (e: SocketTimeoutException) {
            throw errorFactory("read timed out", e)
        } catch (e: Exception) {
            throw errorFactory("read failed", e)
        }
    }

    fun write(data: ByteArray) {
        try {
            output.write(data)
            // Flushed on every call so a framed message leaves at once instead of waiting in a
            // buffer.
            output.flush()
        } catch (e: Exception) {
            throw errorFactory("write failed", e)
        }
    }

    fun close() = BikeNetworkSockets.closeQuietly(socket)
}
