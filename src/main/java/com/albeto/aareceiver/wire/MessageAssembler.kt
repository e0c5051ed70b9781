package com.albeto.aareceiver.wire

import com.albeto.aareceiver.EndReason
import com.albeto.aareceiver.ProtocolLimits
import com.albeto.aareceiver.ReceiverLogger
import java.io.ByteArrayOutputStream

/**
 * Per-channel fragment reassembly. Single-fragment messages are delivered
 * whole; multi-fragment messages arrive as a FIRST frame (carrying the total
 * plaintext size and the message type in its first two bytes), zero or more
 * middle frames, and a LAST frame.
 *
 * Every limit here is enforced while bytes arrive, in terms of decoded
 * plaintext: trusting a header's declared size before it is validated would
 * let a tiny frame claiming a near-limit size make the receiver allocate a
 * near-limit buffer.
 */
public class MessageAssembler(
    private val limits: ProtocolLimits,
    private val logger: ReceiverLogger,
) {
    /**
     * At most one in-flight message per channel; pendingBytes is the sum of their buffered bytes
     * across all channels.
     */
    private val pending = HashMap<Int, Pending>()
    private var pendingBytes = 0L

    /**
     * Feeds one decrypted frame into reassembly, invoking [sink] callbacks
     * when a message becomes available. A single-fragment message fires
     * [MessageSink.onMessageStart] and then [MessageSink.onMessage]; a
     * multi-fragment message fires [MessageSink.onMessageStart] as soon as
     * its type field has arrived and [MessageSink.onMessage] once reassembly
     * is complete.
     */
    @Throws(SessionEndedException::class)
    public fun accept(
        channel: Int,
        flags: Int,
        declaredTotal: Int,
        plaintext: ByteArray,
        sink: MessageSink,
    ) {
        val isFirst = flags and Frame.FLAG_FIRST != 0
        val isLast = flags and Frame.FLAG_LAST != 0
        // A first fragment always starts a new message; an incomplete one on
        // the same channel is abandoned and its accounting released.
        if (isFirst && drop(channel) != null) {
            logger.event("channel $channel: incomplete message abandoned by a new first fragment")
        }
        if (isFirst && isLast) {
            // An empty single fragment is only logged, but a one-byte one ends the session.
            if (plaintext.isEmpty()) {
                logger.event("channel $channel: empty plaintext ignored")
                return
            }
            if (plaintext.size < 2) throw SessionEndedException(EndReason.FRAMING_ERROR, "message shorter than its type field")
            val type = Frame.messageType(plaintext)
            sink.onMessageStart(channel, type)
            sink.onMessage(channel, type, plaintext)
            return
        }
        val state: Pending = if (isFirst) {
            // declaredTotal is only kept for the mismatch log; the buffer grows with the bytes
            // that actually arrive.
            Pending(declaredTotal).also { pending[channel] = it }
        } else {
            // An orphan continuation is logged and dropped without ending the session.
            pending[channel] ?: run {
                logger.event("channel $channel: continuation fragment without a first fragment discarded")
                return
            }
        }
        // Checked in Long before writing, so neither the per-message nor the overall pending limit
        // is ever exceeded, e.g. 60000 buffered plus 10000 new is tested as 70000.
        if (state.data.size().toLong() + plaintext.size > limits.maxMessageSize ||
            pendingBytes + plaintext.size > limits.maxPendingReassemblyBytes
        ) {
            throw SessionEndedException(EndReason.FRAMING_ERROR, "reassembled message exceeds the size limit")
        }
        state.data.write(plaintext, 0, plaintext.size)
        pendingBytes += plaintext.size
        if (!isLast) {
            // Once the type field is in hand the message starts; announce it
            // immediately so the sink can react before the upload completes.
            if (!state.started && state.data.size() >= 2) {
                state.started = true
                sink.onMessageStart(
                    channel,
                    Frame.messageType(state.data.toByteArray()),
                )
            }
            return
        }
        // Released before the checks below, so a too-short message still gives its bytes back to
        // the budget.
        drop(channel)
        val whole = state.data.toByteArray()
        if (whole.size < 2) throw SessionEndedException(EndReason.FRAMING_ERROR, "reassembled message shorter than its type field")
        // A size mismatch is only logged; the bytes actually received are delivered.
        if (whole.size != state.declaredTotal) {
            logger.event("channel $channel: reassembled ${whole.size} bytes, first fragment declared ${state.declaredTotal}")
        }
        val type = Frame.messageType(whole)
        // Announce the start now if the type field only became complete with
        // the last fragment.
        if (!state.started) sink.onMessageStart(channel, type)
        sink.onMessage(channel, type, whole)
    }

    /** Evicts a pending reassembly and returns its bytes to the budget. */
    private fun drop(channel: Int): Pending? {
        val evicted = pending.remove(channel) ?: return null
        pendingBytes -= evicted.data.size()
        return evicted
    }

    /**
     * An in-flight fragmented message, buffered as plaintext. [started] is set
     * once the sink has been told the message type (see [accept]).
     */
    private class Pending(public val declaredTotal: Int) {
        public val data: ByteArrayOutputStream = ByteArrayOutputStream()
        public var started: Boolean = false
    }
}
