package com.albeto.apphost.wifi

import android.net.ConnectivityManager
import android.net.Network
import java.io.Closeable
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.ServerSocket

/**
 * Fresh TCP sockets routed over the bike network, created from its socket factory, plus the
 * address facts the protocol announces. IPv4 throughout.
 */
class BikeNetworkSockets internal constructor(
    private val currentNetwork: () -> Network?,
    private val connectivity: ConnectivityManager,
    private val errorFactory: (String, Throwable?) -> Exception
) {
    /**
     * The phone's own IPv4 address on the bike network, or null mid-transition or when this
     * network has no IPv4 at all.
     */
    fun localIpv4Address(): Inet4Address? =
        BikeNetworkSockets.localIpv4Address(connectivity, currentNetwork())

    /**
     * A listening socket for the bike's outbound connect-back: a fresh [java.net.ServerSocket]
     * bound to [port] on the phone's address on the bike network. The caller owns the accept
     * loop and the close.
     */
    fun listen(port: Int): BikeAcceptor {
        val network = currentNetwork()
            ?: throw errorFactory("no bike network", null)
        val address = BikeNetworkSockets.localIpv4Address(connectivity, network)
            ?: throw errorFactory("no IPv4 address on the bike network", null)
        // Created unbound so address reuse can be set before bind; set after bind, it has no
        // effect.
        val server = ServerSocket()
        try {
            server.reuseAddress = true
            // Bound to the bike-network address, never the wildcard address.
            server.bind(InetSocketAddress(address, port))
        } catch (e: Exception) {
            // Closed here because the caller gets nothing to close when this throws.
            BikeNetworkSockets.closeQuietly(server)
            throw errorFactory("cannot listen on port $port of the bike network", e)
        }
        return BikeAcceptor(server, errorFactory)
    }

    /**
     * A plaintext connection to the bike over the bike network. IPv4 only: a host the network
     * resolves to no IPv4 address throws a host error.
     */
    fun connect(host: String, port: Int, timeoutMillis: Long): BikeConnection {
        val network = currentNetwork()
            ?: throw errorFactory("no bike network", null)
        val address = try {
            // Resolved through the bike network's own DNS, not the OS default; only the first IPv4
            // answer is used.
            network.getAllByName(host).firstOrNull { it is Inet4Address }
        } catch (e: Exception) {
            throw errorFactory("cannot resolve the peer on the bike network", e)
        } ?: throw errorFactory("no IPv4 address for the peer", null)
        val socket = try {
            // Coming from the network's factory is what routes this socket over the bike network
            // instead of the default route.
            network.socketFactory.createSocket()
        } catch (e: Exception) {
            throw errorFactory("cannot create a socket on the bike network", e)
        }
        try {
            socket.connect(
                InetSocketAddress(address, port),
                timeoutMillis.coerceIn(0, Int.MAX_VALUE.toLong()).toInt()
            )
        } catch (e: Exception) {
            // Closed here because the socket is not yet handed to a BikeConnection that would own
            // it.
            BikeNetworkSockets.closeQuietly(socket)
            throw errorFactory("cannot connect on the bike network", e)
        }
        return BikeConnection(socket, errorFactory)
    }

    /**
     * Pins a caller-owned UDP socket to the bike network, so its sends and the replies that come
     * back ride the bike network instead of the OS default. The platform rejection throws a host
     * error.
     */
    fun bindDatagramSocket(socket: DatagramSocket) {
        val network = currentNetwork()
            ?: throw errorFactory("no bike network", null)
        try {
            network.bindSocket(socket)
        } catch (e: Exception) {
            throw errorFactory("cannot bind the datagram socket to the bike network", e)
        }
    }

    /**
     * Creates a throwaway socket from the bike network's socket factory and closes it: the
     * "can this OS actually route over the bike network" self-test. Returns the failure to
     * report, or null on success.
     */
    fun selfTest(): Throwable? {
        val network = currentNetwork()
            ?: return IllegalStateException("no bike network")
        return try {
            // Only socket creation is tested; nothing is connected or sent.
            network.socketFactory.createSocket().close()
            null
        } catch (e: Exception) {
            e
        }
    }

    companion object {
        /**
         * The phone's first IPv4 address on this network, from LinkProperties. IPv6-only or
         * unreadable properties answer null, which callers must treat as unknown.
         */
        fun localIpv4Address(connectivity: ConnectivityManager, network: Network?): Inet4Address? {
            if (network == null) return null
            val props = try {
                connectivity.getLinkProperties(network)
            } catch (e: Exception) {
                // A throwing property read is treated the same as absent properties: unknown.
                null
            } ?: return null
            // Link addresses are checked in order; the first IPv4 one wins, and IPv6 ones are
            // skipped.
            return props.linkAddresses
                .map { it.address }
                .firstNotNullOfOrNull { it as? Inet4Address }
        }

        fun closeQuietly(closeable: Closeable) {
            try {
                closeable.close()
            } catch (e: Exception) {
                // Cleanup path: nothing useful to report.
            }
        }
    }
}
