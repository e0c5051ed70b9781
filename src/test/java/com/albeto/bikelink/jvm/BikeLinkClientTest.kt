/*
 * Runs BikeLinkClient on the JVM against BikeDash and BikeDashMdns on loopback. Discovery is off
 * and the dash host is fixed, so every connection goes to ports picked in the test. The client
 * pulls H.264 access units from ClipSource, streams them to the dash and reports progress through
 * LinkEvent. The tests check what the dash saw, the events the client emitted and the identity
 * saved in the store.
 */
package com.albeto.bikelink.jvm

import com.albeto.bikelink.control.PhoneProfile
import com.albeto.bikelink.identity.InMemoryIdentityStore
import com.albeto.bikelink.model.DashCatalog
import com.albeto.bikelink.platform.Endpoint
import com.albeto.bikelink.session.FailureReason
import com.albeto.bikelink.session.LinkConfig
import com.albeto.bikelink.session.LinkEvent
import com.albeto.bikelink.session.LinkPorts
import com.albeto.bikelink.session.LinkState
import com.albeto.bikelink.session.LinkTimings
import com.albeto.bikelink.video.FrameSource
import com.albeto.bikelink.video.StreamParameters
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit.SECONDS
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.dash.BikeDash
import stubs.dash.BikeDashMdns

/** The JVM client against the dash stand-in on loopback; the dash host setting points at 127.0.0.1. */
class BikeLinkClientTest {
    private val loopback = InetAddress.getByName("127.0.0.1")
    /**
     * The four sockets are held open at once so the system hands out four different free ports.
     * They are closed before use, so the ports are only known to be free at that moment.
     */
    private val ports = ServerSocket(0).use { a -> ServerSocket(0).use { b -> ServerSocket(0).use { c -> ServerSocket(0).use { d ->
        LinkPorts(a.localPort, b.localPort, c.localPort, d.localPort) } } } }

    /**
     * Each call gets a fresh in-memory store unless one is passed, as the streaming test does so
     * it can read the store back.
     */
    private fun client(listener: (LinkEvent) -> Unit, timings: LinkTimings = LinkTimings(), store: InMemoryIdentityStore = InMemoryIdentityStore()) =
        BikeLinkClient(
            LinkConfig(PhoneProfile("Test", "JVM", "17", "phone-1"), dashHost = "127.0.0.1", ports = ports, useDiscovery = false, timings = timings),
            ClipSource(),
            { listener(it) },
            transport = JvmSocketTransport(loopback),
            identityStore = store,
        )

    @Test
    fun streamsRealH264ToTheDash() {
        val events = CopyOnWriteArrayList<LinkEvent>()
        val store = InMemoryIdentityStore()
        BikeDash(ports = ports, framesWanted = 8).start().use { dash ->
            client({ events += it }, store = store).use { client ->
                client.start()
                // Waits up to 20 s for the dash to report its frames. The client is still open
                // here, so its state can be read as Streaming.
                assertTrue("the dash got its frames", dash.done.await(20, SECONDS))
                assertEquals(LinkState.Streaming, client.state)
            }
            assertEquals(true, dash.firstFrameWasKey)
            assertEquals(64 to 48, dash.spsSize)
            assertEquals(800 to 384, dash.streamSize) // floored to multiples of 16
            assertTrue(dash.huidVerified)
            // There are at least two key frames because a key-frame request sends the clip back to
            // its first unit, which the dash saw as a key frame.
            assertTrue(dash.keyFrames.get() >= 2)
        }
        assertEquals(DashCatalog.REFERENCE, events.filterIsInstance<LinkEvent.DashIdentified>().single().model)
        assertTrue(events.contains(LinkEvent.SerialReceived("SN-STANDIN-0001")))
        // The dash identity ends up in the given store with its primary flag confirmed.
        assertTrue(store.load("STANDIN0001")!!.primaryConfirmed)
    }

    @Test
    fun dashThatNeverDialsBackGivesUp() {
        val failed = CountDownLatch(1)
        // A 200 ms dial-back wait and a single reconnect keep the failure fast: two attempts, the
        // first plus one retry.
        val timings = LinkTimings(dialBackTimeoutMs = 200, reconnectBaseDelayMs = 10, reconnectStepMs = 10, maxReconnectAttempts = 1)
        BikeDash(ports = ports, dialBack = false, log = {}).start().use { dash ->
            client({ if (it == LinkEvent.StateChanged(LinkState.Failed(FailureReason.DASH_UNREACHABLE))) failed.countDown() }, timings).use {
                it.start()
                assertTrue(failed.await(10, SECONDS))
            }
            assertEquals(2, dash.probes.get()) // one accepted probe per attempt
        }
    }

    @Test
    fun mdnsFindsTheDashFromALoopbackResponder() {
        BikeDashMdns("127.0.0.1", 0, ports.probe, log = {}).start().use { mdns ->
            val found = MdnsDiscovery(loopback, InetSocketAddress(loopback, mdns.port)).find(3000)
            // The discovery queries the responder's own port directly and finds the probe port it
            // advertises.
            assertEquals(Endpoint("127.0.0.1", ports.probe), found?.endpoint)
        }
    }

    /** The x264 clip's access units in order, one every 20 ms; a key-frame request restarts it. */
    private class ClipSource : FrameSource {
        /**
         * The clip is split into access units once, when the source is built.
         */
        private val units = accessUnits(javaClass.getResourceAsStream("/com/albeto/bikelink/clip-64x48.h264")!!.readBytes())
        private var next = 0
        private var dueAt = 0L

        override fun configure(parameters: StreamParameters) {}
        override fun requestKeyFrame() { next = 0 }
        override fun stop() {}
        override fun poll(): ByteArray? {
            val now = System.nanoTime() / 1_000_000
            // poll returns null until 20 ms have passed since the last unit, which paces the
            // stream.
            if (now < dueAt) return null
            dueAt = now + 20
            // next wraps through the modulo, so the clip loops after its last unit.
            return units[next++ % units.size]
        }

        /** Groups NAL units so each access unit ends with its slice (types 1 and 5). */
        private fun accessUnits(stream: ByteArray): List<ByteArray> {
            // Collects the position of every three-byte start code 00 00 01. Stopping at size - 3
            // keeps s + 3 inside the array.
            val starts = (0 until stream.size - 3).filter { stream[it] == 0.toByte() && stream[it + 1] == 0.toByte() && stream[it + 2] == 1.toByte() }
            val out = ArrayList<ByteArray>()
            var from = 0
            starts.forEachIndexed { i, s ->
                val type = stream[s + 3].toInt() and 0x1F
                if (type == 1 || type == 5) {
                    // A unit ends where the next start code begins, or one byte earlier when a
                    // zero precedes it, so a four-byte start code goes whole to the next unit. The
                    // last slice runs to the end of the stream.
                    val end = starts.getOrNull(i + 1)?.let { if (stream[it - 1] == 0.toByte()) it - 1 else it } ?: stream.size
                    // Everything since the previous cut goes into this unit, non-slice NAL units
                    // before the slice included. For example, starts at 1, 12 and 20 with a slice
                    // only at 20 give one unit from 0 to the end of the stream.
                    out += stream.copyOfRange(from, end)
                    from = end
                }
            }
            // NAL units after the last slice are not returned.
            return out
        }
    }
}
