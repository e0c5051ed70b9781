/*
 * Drives a whole receiver session against HeadUnitServer on loopback. The server serves an Annex B
 * stream built in the test, and the receiver dials it over TLS with the identity from res/raw. The
 * sink and listener record what arrives on the receiver's threads. Once the session ends on the
 * server's shutdown, the test checks codec config, stream start, unit bytes, key-frame flags and
 * timing against what was sent.
 */
package com.albeto.aareceiver

import com.albeto.aareceiver.tls.TlsIdentity
import com.albeto.aareceiver.wire.SocketTransport
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.headunit.HeadUnitServer

class AndroidAutoReceiverTest {
    private val sps = byteArrayOf(0x67, 0x42, 0x00, 0x1F, 0x95.toByte())
    private val pps = byteArrayOf(0x68, 0xCE.toByte(), 0x3C, 0x80.toByte())

    /** Slice NAL units: first_mb_in_slice 0, then filler with no start code in it. */
    private fun slice(header: Int, size: Int) = ByteArray(size) { 0x55 }.also {
        it[0] = header.toByte(); it[1] = 0x88.toByte()
    }

    @Test
    fun sessionAgainstTheHeadUnitStandInStreamsTheFileAndEndsOnPeerShutdown() {
        val units = listOf(slice(0x65, 300), slice(0x41, 120), slice(0x41, 40_000), slice(0x41, 90))
        val start = byteArrayOf(0, 0, 0, 1)
        // Each unit is prefixed with the four-byte start code, and the received units are compared
        // with that prefix still on.
        val file = start + sps + start + pps + units.flatMap { (start + it).asList() }
        // Copy-on-write lists and a blocking queue are used because the callbacks arrive on the
        // receiver's threads while the test thread reads the results.
        val configs = CopyOnWriteArrayList<CodecConfig>()
        val received = CopyOnWriteArrayList<AccessUnit>()
        val starts = CopyOnWriteArrayList<Pair<Int, Int>>()
        val states = CopyOnWriteArrayList<ConnectionState>()
        val ends = LinkedBlockingQueue<EndReason>()
        val sink = object : VideoSink {
            override fun onCodecConfig(config: CodecConfig) { configs += config }
            override fun onStreamStart(epoch: Int, configIndex: Int) { starts += epoch to configIndex }
            override fun onAccessUnit(unit: AccessUnit) { received += unit }
        }
        val listener = object : ConnectionStateListener {
            override fun onStateChanged(state: ConnectionState) { states += state }
            override fun onSessionEnded(reason: EndReason, detail: String?) { ends += reason }
        }
        // The identity shipped in res/raw (made with gen-cert).
        val identity = TlsIdentity.fromPem(
            File("src/main/res/raw/aa_cert.pem").readText(), File("src/main/res/raw/aa_privkey.pem").readText())
        val config = ReceiverConfig(TlsConfig(identity), VideoConfig(VideoResolution.W800_H480, 0, 0, 160))
        // Port 0 lets the system pick a free port, and the dialer takes the port actually bound
        // from server.port.
        HeadUnitServer(file, port = 0).use { server ->
            val receiver = AndroidAutoReceiver(config, ReceiverHost(sink, stateListener = listener),
                SocketTransport.dialer("127.0.0.1", server.port))
            receiver.start()
            try {
                // poll returns null after 20 s, which fails the assertion instead of hanging. stop
                // sits in finally so the receiver shuts down either way.
                assertEquals(EndReason.PEER_SHUTDOWN, ends.poll(20, TimeUnit.SECONDS))
            } finally {
                receiver.stop()
            }
        }
        assertTrue(states.containsAll(listOf(ConnectionState.TLS_HANDSHAKE, ConnectionState.RUNNING)))
        // There is exactly one stream start, epoch 1 with config index 0, for the single SPS/PPS
        // pair sent.
        assertEquals(listOf(1 to 0), starts)
        assertArrayEquals(sps, configs.single().sps)
        assertArrayEquals(pps, configs.single().pps)
        // Units arrive whole and in order, the 40_000-byte one included, and byte for byte equal
        // to what was written.
        assertEquals(units.map { (start + it).toList() }, received.map { it.data.toList() })
        // Only the first unit is flagged as a key frame.
        assertEquals(listOf(true, false, false, false), received.map { it.isKeyFrame })
        // Only the second unit's timestamp is pinned; the others are not checked.
        assertEquals(33_333L, received[1].timestamp)
    }
}
