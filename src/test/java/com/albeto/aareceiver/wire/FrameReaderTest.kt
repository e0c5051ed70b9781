/*
 * Checks FrameReader on hand-built byte streams and MessageLink on single frames. A malformed
 * frame, the peer's end signal or the end of the stream must each end the session with its own
 * EndReason. Separately, MessageLink must drop a plain frame and pass an encrypted one on to the
 * sink.
 */
package com.albeto.aareceiver.wire

import com.albeto.aareceiver.EndReason
import com.albeto.aareceiver.ProtocolLimits
import com.albeto.aareceiver.ReceiverLogger
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Test

class FrameReaderTest {
    /** Hands out [bytes] and then reports the end of the stream. */
    private class Bytes(private val bytes: ByteArray) : Transport {
        private var at = 0
        /**
         * timeoutMs is ignored: the bytes come at once, and -1 follows once all of them are handed
         * out.
         */
        override fun read(buffer: ByteArray, offset: Int, length: Int, timeoutMs: Int): Int {
            if (at == bytes.size) return -1
            val n = minOf(length, bytes.size - at)
            System.arraycopy(bytes, at, buffer, offset, n)
            at += n
            return n
        }
        override fun write(bytes: ByteArray) {}
        override fun close() {}
    }

    /**
     * Runs one read with a 100-byte payload cap and returns the reason the session ended.
     */
    private fun endOf(vararg bytes: Int): EndReason {
        try {
            FrameReader(Bytes(ByteArray(bytes.size) { bytes[it].toByte() }), ProtocolLimits(maxFramePayload = 100), 1_000).read(100)
        } catch (e: SessionEndedException) {
            return e.reason
        }
        fail("frame accepted")
        // fail throws, but its Java signature returns void, so this throw is what leaves the
        // function without a normal exit.
        throw AssertionError()
    }

    @Test
    fun badFramingEndsTheSessionWithItsReason() {
        // Four 0xFF bytes end the session with their own reason, not as a framing error.
        assertEquals(EndReason.PEER_DISCONNECT_SIGNAL, endOf(0xFF, 0xFF, 0xFF, 0xFF))
        assertEquals(EndReason.FRAMING_ERROR, endOf(2, 0x0B, 0, 101))
        assertEquals(EndReason.FRAMING_ERROR, endOf(2, 0x09, 0, 4, 0x01, 0, 0, 0))
        assertEquals(EndReason.FRAMING_ERROR, endOf(2, 0x0B, 0, 4, 0, 1))
        // An empty stream ends as PEER_CLOSED rather than FRAMING_ERROR.
        assertEquals(EndReason.PEER_CLOSED, endOf())
    }

    @Test
    fun unencryptedFramesAreDroppedAfterTheHandshake() {
        val messages = mutableListOf<Int>()
        val link = MessageLink(PassThroughCipher, ProtocolLimits(), ReceiverLogger.NONE, write = {})
        val sink = object : MessageSink {
            override fun onMessageStart(channel: Int, type: Int) {}
            override fun onMessage(channel: Int, type: Int, message: ByteArray) { messages += type }
        }
        link.receive(Frame(0, Frame.FLAGS_PLAIN, Frame.NO_TOTAL, Frame.typed(5, ByteArray(0))), sink)
        link.receive(Frame(0, Frame.FLAGS_PLAIN or Frame.FLAG_ENCRYPTED, Frame.NO_TOTAL, Frame.typed(6, ByteArray(0))), sink)
        // The frame without FLAG_ENCRYPTED never reaches onMessage; only type 6 does.
        assertEquals(listOf(6), messages)
    }
}
