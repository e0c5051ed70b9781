/*
 * Runs CleanLinkRunner against BikeDash over real loopback sockets, with four ports taken from the
 * OS and an in-memory identity store. Frames come from a HostFrameSource around Clip, which
 * replays a small H.264 resource. The EncodedVideo given to the runner is inert. DashEvents
 * callbacks and log lines are gathered into thread-safe lists that the tests inspect once the dash
 * is done. The first test checks a whole session and that stop reports no drop. The second holds
 * the control port with its own ServerSocket, waits for the runner's hint line, then frees the
 * port and expects streaming.
 */
package br.com.albeto.projection.cleanlink

import br.com.albeto.projection.cleanvideo.CleanEncodedVideo
import com.albeto.bikelink.control.DashInfo
import com.albeto.bikelink.control.PhoneProfile
import com.albeto.bikelink.identity.InMemoryIdentityStore
import com.albeto.bikelink.jvm.JvmSocketTransport
import com.albeto.bikelink.session.LinkConfig
import com.albeto.bikelink.session.LinkPorts
import com.albeto.bikelink.video.StreamParameters
import com.albeto.videohost.StreamSettings
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit.SECONDS
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.dash.BikeDash
import stubs.headunit.HeadUnitServer

/**
 * The link runner over the library's seams (JVM transport on loopback, in-memory identity) with
 * the live frame source ([HostFrameSource]) against the dash stand-in.
 */
class CleanLinkRunnerTest {
    private val loopback = InetAddress.getByName("127.0.0.1")
    /**
     * The sockets are nested so all four are open at once and the OS hands out four distinct
     * ports. They are closed again before the runner and BikeDash bind them.
     */
    private val ports = ServerSocket(0).use { a -> ServerSocket(0).use { b -> ServerSocket(0).use { c -> ServerSocket(0).use { d ->
        LinkPorts(a.localPort, b.localPort, c.localPort, d.localPort) } } } }
    /**
     * The runner's log lines; the second test polls them for the held-port message.
     */
    private val lines = CopyOnWriteArrayList<String>()
    /**
     * One short string per DashEvents call, checked after the first test's session.
     */
    private val seen = CopyOnWriteArrayList<String>()

    /** The encoder's stream: the clip's access units every 20 ms, from the start on a key-frame request. */
    private class Clip : CleanEncodedVideo {
        // accessUnits splits the clip into its codec config and its access units. The config is
        // prepended to the first unit, so the first unit handed out carries the config together
        // with the first picture.
        private val units = HeadUnitServer.accessUnits(
            javaClass.getResourceAsStream("/com/albeto/bikelink/clip-64x48.h264")!!.readBytes(),
        ).let { (config, aus) -> listOf(config + aus[0]) + aus.drop(1) }
        // Volatile because requestStreamKeyFrame may reset it from a different thread than the one
        // polling.
        @Volatile private var next = 0
        private var dueAt = 0L
        override fun configureStream(settings: StreamSettings) {}
        // Going back to 0 makes the config-plus-first-picture unit the next one out.
        override fun requestStreamKeyFrame() { next = 0 }
        override fun stopStream() {}
        // Hands out at most one unit per 20 ms. For example, a poll at 100 ms returns a unit and
        // sets dueAt to 120, so polls from 101 to 119 return null. next keeps counting and the
        // modulo wraps it, so the clip loops.
        override fun pollStream(): ByteArray? {
            val now = System.nanoTime() / 1_000_000
            if (now < dueAt) return null
            dueAt = now + 20
            return units[next++ % units.size]
        }
    }

    /**
     * Judging by the second test, listenRetryMs spaces the attempts to listen on busy ports; 200
     * ms there keeps retries well inside its 10 s deadline.
     */
    private fun runner(listenRetryMs: Long = 5_000) = CleanLinkRunner(
        config = LinkConfig(PhoneProfile("Test", "JVM", "35", "phone-1"), dashHost = "127.0.0.1", ports = ports, useDiscovery = false),
        transport = JvmSocketTransport(loopback),
        discovery = null,
        identityStore = InMemoryIdentityStore(),
        video = object : EncodedVideo {
            override fun attach() {}
            override fun configure(width: Int, height: Int) {}
            override fun requestKeyFrame() {}
            // This object never yields a frame, so any frames the dash receives come from the
            // HostFrameSource built by sourceFactory.
            override fun poll(): ByteArray? = null
        },
        events = object : DashEvents {
            override fun identified(info: DashInfo, modelId: String) { seen += "identified ${info.huName}" }
            override fun serial(serial: String) { seen += "serial $serial" }
            override fun canvas(parameters: StreamParameters) { seen += "canvas ${parameters.canvasWidth}x${parameters.canvasHeight}" }
            override fun dropped(reason: String) { seen += "dropped $reason" }
        },
        log = { lines += it },
        officialAppName = "Moto",
        listenRetryMs = listenRetryMs,
        sourceFactory = LinkFrameSourceFactory { worker, onCanvas, nowMs -> HostFrameSource(Clip(), worker, onCanvas, nowMs) },
    )

    @Test
    fun identifiesTheDashAndServesItFramesUntilItsOwnStop() {
        BikeDash(ports = ports, framesWanted = 8, log = {}).start().use { dash ->
            val link = runner()
            // start returns before the session runs, so the test waits on the dash's latch
            // instead.
            link.start()
            assertTrue("the dash got its frames", dash.done.await(20, SECONDS))
            assertTrue(link.isStreaming)
            // Four active connections, matching the four ports in LinkPorts.
            assertEquals(4, link.activeConnections)
            assertFalse(link.reconnecting)
            link.stop()
            // isStreaming must already be false when stop returns.
            assertFalse(link.isStreaming)
            assertEquals(true, dash.firstFrameWasKey)
            assertTrue(dash.huidVerified)
        }
        // The expected values are BikeDash's fixed identity and screen. seen.toString() becomes
        // the failure message.
        assertTrue(seen.toString(), seen.containsAll(listOf("identified CFDL16-standin", "serial SN-STANDIN-0001", "canvas 800x386")))
        // Its own stop is not a drop.
        assertFalse(seen.any { it.startsWith("dropped") })
        assertTrue(lines.any { it.startsWith("[LINK] *** CLIENT_INFO from bike ***") })
    }

    @Test
    fun portsHeldByAnotherAppAreRetriedWithTheOfficialAppHint() {
        // Binding the control port first, with a backlog of 50 on loopback, makes the runner's
        // listen fail the way it would if another app held the port.
        val held = ServerSocket(ports.control, 50, loopback)
        BikeDash(ports = ports, framesWanted = 2, log = {}).start().use { dash ->
            val link = runner(listenRetryMs = 200)
            link.start()
            try {
                val deadline = System.currentTimeMillis() + 10_000
                // Waits up to 10 s for the hint; each failed deadline check prints the collected
                // lines.
                while (lines.none { it.contains("held by another app (usually the official Moto app)") }) {
                    assertTrue(lines.toString(), System.currentTimeMillis() < deadline)
                    Thread.sleep(10)
                }
                // Freeing the port lets the runner's next retry bind it.
                held.close()
                assertTrue("streams once the ports are free", dash.done.await(20, SECONDS))
            } finally {
                // ServerSocket.close may be called twice. This second call frees the port if an
                // assertion failed before the earlier one.
                held.close()
                link.stop()
            }
        }
    }
}
