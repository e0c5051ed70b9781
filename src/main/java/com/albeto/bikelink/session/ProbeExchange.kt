package com.albeto.bikelink.session

import com.albeto.bikelink.control.ControlFrameDecoder
import com.albeto.bikelink.control.ControlMessage
import com.albeto.bikelink.control.FramingException
import com.albeto.bikelink.platform.Endpoint
import com.albeto.bikelink.platform.LinkTransport
import com.albeto.bikelink.platform.MonotonicClock
import com.albeto.bikelink.platform.StreamConnection
import com.albeto.bikelink.platform.TransportException

/**
 * One probe request/reply exchange over a fresh connection.
 */
public object ProbeExchange {

    // Upper bound on a reply frame's payload size.
    private const val MAX_REPLY_PAYLOAD = 65_536

    /**
     * Runs one probe try: dial [endpoint], send [request], and return the first
     * reply message - or null on any dial failure, timeout, peer close, or
     * framing fault. The connection is always closed afterwards.
     */
    public fun run(
        transport: LinkTransport,
        endpoint: Endpoint,
        request: ByteArray,
        connectTimeoutMs: Long,
        replyTimeoutMs: Long,
        clock: MonotonicClock,
    ): ControlMessage? {
        // A dial failure returns before the try block, so that path has no connection to close.
        val connection: StreamConnection = try {
            transport.connect(endpoint, connectTimeoutMs)
        } catch (_: TransportException) {
            return null
        }
        return try {
            connection.write(request)
            val decoder = ControlFrameDecoder(MAX_REPLY_PAYLOAD)
            val replies = ArrayList<ControlMessage>(1)
            // The deadline bounds the whole wait, not each read, because every pass re-arms the
            // read timeout with only the time left.
            val deadlineMs = clock.nowMillis() + replyTimeoutMs
            val buffer = ByteArray(1024)
            while (replies.isEmpty()) {
                val remaining = deadlineMs - clock.nowMillis()
                if (remaining <= 0) return null
                connection.setReadTimeout(remaining)
                val read = connection.read(buffer)
                if (read < 0) return null // peer closed before replying
                // One read may complete several frames. Only the first decoded message is returned
                // and the rest are dropped.
                decoder.feed(buffer, 0, read) { replies.add(it) }
            }
            replies.first()
        } catch (_: TransportException) {
            null
        } catch (_: FramingException) {
            null
        } finally {
            // This runs on every path, including the early returns inside the loop.
            connection.close()
        }
    }
}
