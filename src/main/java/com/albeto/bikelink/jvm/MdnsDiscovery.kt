package com.albeto.bikelink.jvm

import com.albeto.bikelink.discovery.DatagramPort
import com.albeto.bikelink.discovery.MdnsLookup
import com.albeto.bikelink.discovery.ReceivedDatagram
import com.albeto.bikelink.platform.DiscoveredDash
import com.albeto.bikelink.platform.ServiceDiscovery
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketTimeoutException

/**
 * Finds the dash via a multicast probe ([MdnsLookup]) over a plain UDP
 * datagram socket.
 */
class MdnsDiscovery(
    /**
     * Local address to bind, which also selects the interface the probe leaves
     * on. null binds the wildcard address and lets the OS pick one.
     */
    private val bindAddress: InetAddress? = null,
    private val target: InetSocketAddress = InetSocketAddress(
        InetAddress.getByAddress(byteArrayOf(224.toByte(), 0, 0, 251.toByte())),
        5353,
    ),
    private val configureSocket: (DatagramSocket) -> Unit = {},
) : ServiceDiscovery {
    // Returns null both when nothing answers before the timeout and on any socket IOException.
    override fun find(timeoutMillis: Long): DiscoveredDash? =
        try {
            // Port 0 lets the OS pick a free port; use closes the socket even when the lookup
            // throws.
            DatagramSocket(InetSocketAddress(bindAddress, 0)).use { socket ->
                configureSocket(socket)
                MdnsLookup.run(SocketPort(socket, target), JvmMonotonicClock, timeoutMillis)
            }
        } catch (_: IOException) {
            // A socket failure counts as a miss, not a crash.
            null
        }

    private class SocketPort(
        private val socket: DatagramSocket,
        private val target: InetSocketAddress,
    ) : DatagramPort {
        override fun send(data: ByteArray) {
            socket.send(DatagramPacket(data, data.size, target))
        }

        override fun receive(buffer: ByteArray, timeoutMillis: Int): ReceivedDatagram? {
            // Set on every receive because each wait can differ; a value of 0 makes Java block
            // with no timeout.
            socket.soTimeout = timeoutMillis
            val packet = DatagramPacket(buffer, buffer.size)
            return try {
                socket.receive(packet)
                // packet.length is the byte count actually received, never more than buffer.size;
                // a longer datagram is cut to fit.
                ReceivedDatagram(packet.length, packet.address?.hostAddress)
            } catch (_: SocketTimeoutException) {
                // No datagram arrived within the timeout.
                null
            }
        }
    }
}
