package com.albeto.bikelink.discovery

import java.io.IOException

/**
 * The datagram transport discovery runs over. Everything above this interface, the DNS codec and
 * the querier, is pure and testable without a radio.
 */
interface DatagramPort {
    /** Sends one datagram. */
    @Throws(IOException::class)
    fun send(data: ByteArray)

    /**
     * Blocks up to [timeoutMillis] for one datagram; copies it into [buffer] and returns its
     * length and sender host, or `null` on timeout.
     */
    @Throws(IOException::class)
    fun receive(buffer: ByteArray, timeoutMillis: Int): ReceivedDatagram?
}
