package br.com.albeto.projection.cleanhost

import br.com.albeto.projection.cleanlink.ListenFailure
import com.albeto.apphost.wifi.BikeAcceptor
import com.albeto.apphost.wifi.BikeConnection
import com.albeto.apphost.wifi.BikeNetworkSockets
import com.albeto.bikelink.platform.ConnectionAcceptor
import com.albeto.bikelink.platform.Endpoint
import com.albeto.bikelink.platform.LinkTransport
import com.albeto.bikelink.platform.StreamConnection
import com.albeto.bikelink.platform.TransportException
import java.net.BindException

/**
 * Adapts the app's [BikeNetworkSockets] card to the library's transport port. The library never sees a
 * socket type; it sees this.
 *
 * It also remembers why the last listen failed, translated once into a [ListenFailure]: a
 * [BindException] anywhere in the cause chain is reported with its own message, flagged as a port in
 * use when that message says so.
 *
 * A successful [listen] clears the latch.
 */
internal class HostLinkTransport(private val sockets: BikeNetworkSockets) : LinkTransport {

    /**
     * Volatile so a thread reading the latch sees the latest write from listen.
     */
    @Volatile
    var lastListenFailure: ListenFailure? = null
        private set

    override fun listen(port: Int): ConnectionAcceptor = try {
        val acceptor = sockets.listen(port)
        // Cleared only after the socket listen returned, so a failing listen never wipes the
        // reason just recorded.
        lastListenFailure = null
        Acceptor(acceptor)
    } catch (t: Exception) {
        // Recorded before rethrowing: the caller still gets the original exception, and the latch
        // only explains it.
        lastListenFailure = listenFailureOf(port, t)
        throw t
    }

    /**
     * A zero or negative timeout is passed on as 1 ms, so the connect call never receives 0 or
     * less.
     */
    override fun connect(endpoint: Endpoint, timeoutMillis: Long): StreamConnection =
        Stream(sockets.connect(endpoint.host, endpoint.port, timeoutMillis.coerceAtLeast(1L)))

    private class Acceptor(private val acceptor: BikeAcceptor) : ConnectionAcceptor {
        override val port: Int get() = acceptor.port
        override fun accept(): StreamConnection = Stream(acceptor.accept())
        override fun close() = acceptor.close()
    }

    private class Stream(private val connection: BikeConnection) : StreamConnection {
        override val remoteHost: String get() = connection.remoteHost
        override fun setReadTimeout(millis: Long) = connection.setReadTimeout(millis)
        override fun read(buffer: ByteArray): Int = connection.read(buffer)
        override fun write(data: ByteArray): Unit = connection.write(data)
        override fun close() = connection.close()
    }

    companion object {
        /** Wrapper depth worth walking. A cause ring stops anywhere; the bound is not paranoia. */
        private const val MAX_CAUSES = 8

        /** Builds the transport's error from a message and an optional cause. */
        val ERRORS: (String, Throwable?) -> Exception = { message, e -> TransportException(message, e) }

        /**
         * A [BindException] a few causes down is still the real answer. Its message decides whether the
         * port is reported as in use; any other failure is reported with the original error's message.
         */
        fun listenFailureOf(port: Int, error: Throwable): ListenFailure {
            var cause: Throwable? = error
            var depth = 0
            // At most MAX_CAUSES links are examined, so any cause loop ends here.
            while (cause != null && depth < MAX_CAUSES) {
                if (cause is BindException) {
                    val message = cause.message.orEmpty()
                    // Matched case-insensitively: "Address already in use" gives portInUse = true;
                    // other bind messages give false. A null message becomes "".
                    return ListenFailure(port, portInUse = message.contains("in use", ignoreCase = true), detail = message)
                }
                // A cause pointing at itself ends the walk early; longer loops stop at the depth
                // bound.
                if (cause.cause === cause) break
                cause = cause.cause
                depth++
            }
            // With no bind error found, the top-level error's message is used, not that of a
            // deeper cause.
            return ListenFailure(
                port = port,
                portInUse = false,
                detail = error.message.orEmpty(),
            )
        }
    }
}
