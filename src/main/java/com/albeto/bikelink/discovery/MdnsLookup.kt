package com.albeto.bikelink.discovery

import com.albeto.bikelink.platform.DiscoveredDash
import com.albeto.bikelink.platform.MonotonicClock

/**
 * Finds the DashPuck by asking the LAN (mDNS). It runs over injected I/O and time, so the retry
 * loop can be driven step by step in tests instead of by real sockets and real waits; each
 * platform adapter only supplies a [DatagramPort].
 *
 * The querier sends immediately, re-sends every `min(1s * 2^i, 4s)`, and returns as soon as the
 * records received so far resolve; at the deadline it gives up.
 */
object MdnsLookup {
    /** Runs discovery to [timeoutMillis]; returns the resolved dash, or null when nothing resolved in time. */
    fun run(
        port: DatagramPort,
        clock: MonotonicClock,
        timeoutMillis: Long,
    ): DiscoveredDash? {
        val query = EasyConnService.query()
        val records = ArrayList<DnsRecord>()
        val buffer = ByteArray(MAX_PACKET)
        val deadline = clock.nowMillis() + timeoutMillis
        var resendDelay = FIRST_RESEND_MS
        var nextSend = clock.nowMillis() // first question goes out at once
        while (true) {
            val now = clock.nowMillis()
            if (now >= deadline) return null
            if (now >= nextSend) {
                port.send(query)
                nextSend = now + resendDelay
                resendDelay = minOf(resendDelay * 2, MAX_RESEND_MS)
            }
            val waitMillis = (minOf(nextSend, deadline) - now).coerceIn(1, Int.MAX_VALUE.toLong())
            val datagram = port.receive(buffer, waitMillis.toInt()) ?: continue // timeout -> loop re-checks
            val parsed = Dns.parseRecords(buffer.copyOf(datagram.length)) ?: continue // malformed
            if (records.size + parsed.size > MAX_RECORDS) records.clear() // memory bound; later
            records += parsed // answers rebuild the picture from scratch
            EasyConnService.resolve(records, datagram.senderHost)?.let { return it }
        }
    }

    private const val MAX_PACKET = 9000 // mDNS datagram limit (jumbo-safe)
    private const val MAX_RECORDS = 256
    private const val FIRST_RESEND_MS = 1_000L
    private const val MAX_RESEND_MS = 4_000L
}
