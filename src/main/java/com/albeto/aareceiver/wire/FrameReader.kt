package com.albeto.aareceiver.wire

import com.albeto.aareceiver.EndReason
import com.albeto.aareceiver.ProtocolLimits
import java.io.IOException

/**
 * Reads whole frames from a [Transport] with framing-level limits: the
 * per-frame payload is capped, and a frame that has started must finish
 * within a fixed wall-clock budget - no extension, however small each read
 * is. The plain byte timeout never restarts mid-frame, so a peer dribbling
 * one byte every few seconds cannot hold the reader hostage.
 */
public class FrameReader(
    private val transport: Transport,
    private val limits: ProtocolLimits,
    private val frameCompletionTimeoutMs: Int,
) {
    /**
     * These buffers are reused by every call, so read must not run concurrently on one reader.
     */
    private val header = ByteArray(4)
    private val extra = ByteArray(4)

    /**
     * Reads the next frame.
     *
     * @param boundaryTimeoutMs How long to wait for the first header bytes once
     *        idle; timeouts here merely mean "no new frame yet" (returns null).
     *        The all-0xFF header (disconnect signal) surfaces as
     *        [SessionEndedException].
     * @throws SessionEndedException dropped stream, all-FF header, or bad framing.
     */
    @Throws(IOException::class)
    public fun read(boundaryTimeoutMs: Int): Frame? {
        // The first bytes wait for the next frame, but everything after them is
        // bounded by one wall-clock budget, so a peer cannot drip-feed a frame
        // within each read timeout.
        var got = transport.read(header, 0, 4, boundaryTimeoutMs)
        // Zero bytes means the boundary wait expired. Even one to three header bytes commit the
        // reader to finishing this frame.
        if (got == 0) return null
        if (got < 0) throw SessionEndedException(EndReason.PEER_CLOSED, "stream ended")
        // The budget starts only once the first bytes have arrived. The Long multiply avoids Int
        // overflow, e.g. 5000 ms becomes 5_000_000_000 ns.
        val deadline = System.nanoTime() + frameCompletionTimeoutMs * 1_000_000L
        readFully(header, got, 4 - got, deadline)
        if (header.all { it == 0xFF.toByte() }) {
            throw SessionEndedException(EndReason.PEER_DISCONNECT_SIGNAL, "all-FF header received")
        }
        val channel = header[0].toInt() and 0xFF
        val flags = header[1].toInt() and 0xFF
        val length = ((header[2].toInt() and 0xFF) shl 8) or (header[3].toInt() and 0xFF)
        // Checked before the payload buffer is allocated, so an oversized length never costs
        // memory.
        if (length > limits.maxFramePayload) {
            throw SessionEndedException(EndReason.FRAMING_ERROR, "frame payload of $length bytes exceeds the limit")
        }
        var totalSize = Frame.NO_TOTAL
        if (Frame.carriesTotalSize(flags)) {
            readFully(extra, 0, 4, deadline)
            // Built as a Long, so a value with its top bit set stays positive (up to 4294967295)
            // when it is compared with the limit.
            val declaredTotal = ((extra[0].toLong() and 0xFF) shl 24) or
                ((extra[1].toLong() and 0xFF) shl 16) or
                ((extra[2].toLong() and 0xFF) shl 8) or
                (extra[3].toLong() and 0xFF)
            // A message that can never be acceptable is rejected as soon as
            // it is announced.
            if (declaredTotal > limits.maxMessageSize) {
                throw SessionEndedException(
                    EndReason.FRAMING_ERROR,
                    "declared message size $declaredTotal exceeds the limit",
                )
            }
            totalSize = declaredTotal.toInt()
        }
        val payload = ByteArray(length)
        readFully(payload, 0, length, deadline)
        return Frame(channel, flags, totalSize, payload)
    }

    /** Reads exactly [length] bytes into [target], all before [deadline]. */
    private fun readFully(target: ByteArray, offset: Int, length: Int, deadline: Long) {
        var done = 0
        while (done < length) {
            // Whole milliseconds, rounded down, so less than 1 ms left counts as expired.
            val remainingMs = (deadline - System.nanoTime()) / 1_000_000
            if (remainingMs <= 0) {
                throw SessionEndedException(EndReason.FRAMING_ERROR, "frame not completed in time")
            }
            // A read that times out with 0 bytes just loops and re-checks the shared deadline.
            val read = transport.read(target, offset + done, length - done, remainingMs.toInt())
            // End of stream mid-frame is a framing error, unlike end of stream at a frame
            // boundary.
            if (read < 0) {
                throw SessionEndedException(EndReason.FRAMING_ERROR, "stream ended in the middle of a frame")
            }
            done += read
        }
    }
}
