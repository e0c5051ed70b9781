/*
 * Brings a session through its channel-0 setup with three calls: a plaintext version exchange that
 * resends its request until a response arrives, a TLS handshake whose outgoing flights are sliced
 * into frames and whose incoming fragments are pulled from the frame reader, and an auth-complete
 * message. The documentation places sendAuthComplete after the TLS handshake, but the class itself
 * enforces no order. Both waiting steps share the same transport and reader, measure deadlines
 * with System.nanoTime, and throw SessionEndedException when time runs out.
 */
package com.albeto.aareceiver.protocol

import com.albeto.aareceiver.EndReason
import com.albeto.aareceiver.ReceiverConfig
import com.albeto.aareceiver.ReceiverHost
import com.albeto.aareceiver.tls.TlsLink
import com.albeto.aareceiver.wire.Frame
import com.albeto.aareceiver.wire.FrameReader
import com.albeto.aareceiver.wire.SessionEndedException
import com.albeto.aareceiver.wire.Transport

/**
 * The version exchange (plaintext) and the TLS handshake, both on channel 0.
 * All timeouts run off monotonic time.
 */
internal class Handshake(
    private val transport: Transport,
    private val reader: FrameReader,
    private val config: ReceiverConfig,
    private val host: ReceiverHost,
) {
    private val timings = config.timings

    /**
     * Runs the version exchange within the configured overall window and number
     * of attempts. Ends on a version response, or throws if all attempts time
     * out. Any other frame is logged and ignored.
     */
    fun exchangeVersion() {
        val request = Frame.encodePlainMessage(
            0,
            MessageType.VERSION_REQUEST,
            Bodies.versionRequest(config.versionMajor, config.versionMinor),
        )
        // One overall deadline spans all attempts, so retries can never extend the exchange past
        // versionOverallTimeoutMs.
        val overallDeadline = System.nanoTime() + timings.versionOverallTimeoutMs * NANOS_PER_MS

        for (attempt in 1..timings.versionAttempts) {
            transport.write(request)
            // The attempt window is clipped to the overall deadline: with a 10000 ms overall and
            // 3000 ms per attempt, an attempt starting at 7500 ms gets only 2500 ms.
            val attemptDeadline =
                minOf(overallDeadline, System.nanoTime() + timings.versionResponseTimeoutMs * NANOS_PER_MS)

            while (true) {
                // Integer division truncates, so less than 1 ms left counts as zero and ends the
                // attempt.
                val remainingMs = (attemptDeadline - System.nanoTime()) / NANOS_PER_MS
                if (remainingMs <= 0) break
                // A null read is treated as a timeout and falls through to resend the request on
                // the next attempt.
                val frame = reader.read(remainingMs.toInt()) ?: break
                if (frame.channel != 0 || frame.payload.size < 2 || Frame.messageType(frame.payload) != MessageType.VERSION_RESPONSE) {
                    host.logger.event("frame before the version response ignored (channel ${frame.channel})")
                    continue
                }
                val body = frame.payload
                // An 8-byte payload is the 2-byte type header plus three u16 values: major, minor
                // and status. Other sizes are still accepted, but only their length is logged.
                if (body.size == 8) {
                    host.logger.event(
                        "version response: major ${u16(body, 2)}, minor ${u16(body, 4)}, status ${u16(body, 6)}"
                    )
                } else {
                    host.logger.event("version response with a ${body.size - 2}-byte body")
                }
                return
            }
            // Stops retrying once the overall deadline has passed, even if attempts remain.
            if (System.nanoTime() >= overallDeadline) break
        }
        throw SessionEndedException(EndReason.VERSION_TIMEOUT, "no version response")
    }

    /**
     * Runs the TLS handshake within the configured overall and per-frame
     * timeouts, sending outgoing flights in slices that fit one fragment.
     * Frames other than handshake data are logged and ignored.
     */
    fun establishTls(): TlsLink {
        val link = TlsLink(config.tls)
        val overallDeadline = System.nanoTime() + timings.tlsOverallTimeoutMs * NANOS_PER_MS
        // Two bytes are reserved for the message type, so a 16384-byte limit yields 16382-byte
        // slices. A 40000-byte flight is then sent as 16382, 16382 and 7236 bytes.
        val sliceSize = config.limits.maxFragmentPlaintext - 2 // message-type header

        link.handshake(
            { flight ->
                var offset = 0
                while (offset < flight.size) {
                    val end = minOf(flight.size, offset + sliceSize)
                    transport.write(
                        Frame.encodePlainMessage(
                            0,
                            MessageType.TLS_DATA,
                            flight.copyOfRange(offset, end),
                        )
                    )
                    offset = end
                }
            },
            {
                var fragment: ByteArray? = null
                while (fragment == null) {
                    val remainingMs = (overallDeadline - System.nanoTime()) / NANOS_PER_MS
                    if (remainingMs <= 0) {
                        throw SessionEndedException(EndReason.TLS_TIMEOUT, "TLS handshake took too long")
                    }
                    // Each wait is capped at tlsFrameTimeoutMs, so a single silent gap ends the
                    // handshake even when overall time remains.
                    val frameTimeout = minOf(remainingMs, timings.tlsFrameTimeoutMs.toLong()).toInt()
                    val frame = reader.read(frameTimeout)
                        ?: throw SessionEndedException(EndReason.TLS_TIMEOUT, "no TLS handshake data received in time")
                    if (frame.channel != 0 || frame.payload.size < 2
                        || Frame.messageType(frame.payload) != MessageType.TLS_DATA
                    ) {
                        host.logger.event("unexpected frame during the TLS handshake ignored")
                        continue
                    }
                    // Drops the 2-byte message-type header and hands only the TLS bytes to the
                    // link.
                    fragment = frame.payload.copyOfRange(2, frame.payload.size)
                }
                fragment
            },
        )
        host.logger.event(
            "TLS established: ${link.negotiatedProtocol} ${link.negotiatedCipherSuite}"
        )
        return link
    }

    /** Sends the auth-complete message with status 0 after the TLS handshake. */
    fun sendAuthComplete() {
        transport.write(
            Frame.encodePlainMessage(
                0,
                MessageType.AUTH_COMPLETE,
                Bodies.status(Status.SUCCESS),
            )
        )
    }

    /**
     * Reads an unsigned big-endian 16-bit value, masking each byte so negative bytes do not
     * sign-extend.
     */
    private fun u16(bytes: ByteArray, offset: Int): Int =
        ((bytes[offset].toInt() and 0xFF) shl 8) or (bytes[offset + 1].toInt() and 0xFF)

    private companion object {
        const val NANOS_PER_MS = 1_000_000L
    }
}
