/*
 * Drives LinkEngine directly by feeding it EngineEvents with explicit millisecond times and
 * inspecting the EngineActions it returns, so timeouts are reached by passing a later time rather
 * than by waiting. dialBack brings the engine to an accepted control connection with id 1. After
 * that, tests send control frames with an 8-byte header holding the little-endian type and body
 * length. The probe test is the only one that opens a real loopback socket.
 */
package com.albeto.bikelink.session

import com.albeto.bikelink.control.ControlType
import com.albeto.bikelink.control.PhoneProfile
import com.albeto.bikelink.control.ProbeMessages
import com.albeto.bikelink.identity.IdentityPolicy
import com.albeto.bikelink.identity.IdentityProfile
import com.albeto.bikelink.identity.InMemoryIdentityStore
import com.albeto.bikelink.jvm.JvmMonotonicClock
import com.albeto.bikelink.jvm.JvmRsaSigner
import com.albeto.bikelink.jvm.JvmSocketTransport
import com.albeto.bikelink.jvm.JvmWallClock
import com.albeto.bikelink.platform.Endpoint
import com.albeto.bikelink.util.putI32Le
import com.albeto.bikelink.video.FrameSource
import com.albeto.bikelink.video.StreamParameters
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The engine driving the Session, with no sockets: the error and timer paths. */
class SessionTest {
    private val ports = LinkPorts()
    private val fallback = IdentityProfile("Fallback", "fb")
    private val store = InMemoryIdentityStore()
    /**
     * fallbackAfterUnconfirmed = 1 lets a single timed-out negotiation mark the dash as
     * useFallback in the in-memory store, which the identity test reads back.
     */
    private val engine = LinkEngine(
        LinkConfig(PhoneProfile("T", "JVM", "17", "p"), dashHost = "127.0.0.1", identity = IdentityPolicy(fallback = fallback, fallbackAfterUnconfirmed = 1)),
        EngineDeps(NoFrames, JvmRsaSigner(), JvmWallClock(), store),
    )

    /**
     * Sends Start, ListenersOpened and then an Accepted connection on the control port, all at
     * time 0, so later events can address connection 1 as the control link.
     */
    private fun dialBack() {
        engine.handle(EngineEvent.Start, 0)
        engine.handle(EngineEvent.ListenersOpened, 0)
        engine.handle(EngineEvent.Accepted(1, ports.control), 0)
    }

    /**
     * Bytes 0-3 hold the CLIENT_INFO type and bytes 4-7 the body length, both little-endian, and
     * the JSON body starts at offset 8. For huid "CRCP42" the body is 17 bytes, so the array is
     * 25.
     */
    private fun clientInfo(huid: String) = """{"huid":"$huid"}""".encodeToByteArray().let { body ->
        ByteArray(8 + body.size).also { putI32Le(it, 0, ControlType.CLIENT_INFO); putI32Le(it, 4, body.size); body.copyInto(it, 8) }
    }

    /**
     * Keeps only the Notify actions and unwraps their LinkEvents, which is what the assertions
     * compare.
     */
    private fun List<EngineAction>.notified() = filterIsInstance<EngineAction.Notify>().map { it.event }

    @Test
    fun framingFaultEndsTheSessionAndReconnects() {
        dialBack()
        // The header claims a body of 1 shl 20 (1,048,576) bytes and no body follows. The engine
        // must reject it on the header alone: close connection 1, report PROTOCOL_ERROR and move
        // to Reconnecting(1).
        val header = ByteArray(8).also { putI32Le(it, 0, ControlType.CLIENT_INFO); putI32Le(it, 4, 1 shl 20) }
        val out = engine.handle(EngineEvent.Received(1, header), 5)
        assertTrue(out.contains(EngineAction.Close(1)))
        assertTrue(out.notified().contains(LinkEvent.SessionEnded(SessionEndReason.PROTOCOL_ERROR)))
        assertEquals(LinkState.Reconnecting(1), engine.state)
    }

    @Test
    fun clientInfoIsAnsweredAndAnUnconfirmedIdentityLeansToTheFallback() {
        dialBack()
        val out = engine.handle(EngineEvent.Received(1, clientInfo("CRCP42")), 10)
        val identified = out.notified().filterIsInstance<LinkEvent.DashIdentified>().single()
        // The body carries only a huid, so the model id is decided from the huid alone.
        assertEquals("800nk-older", identified.model.id)
        // The PHONE_INFO and HUID answer are counted as Send actions without checking their
        // contents.
        assertEquals(2, out.count { it is EngineAction.Send }) // PHONE_INFO and the HUID answer
        // No CHECK_SN and no stream: the negotiation times out and the identity counts as unconfirmed.
        val end = engine.handle(EngineEvent.Tick, LinkTimings().negotiationTimeoutMs + 10)
        assertTrue(end.notified().contains(LinkEvent.SessionEnded(SessionEndReason.NEGOTIATION_TIMEOUT)))
        // The record is keyed by the huid; !! turns a missing record into a test failure.
        assertTrue(store.load("CRCP42")!!.useFallback)
    }

    @Test
    fun aLostLinkEndsTheSessionAfterTheGrace() {
        dialBack()
        // Connection 2 on the media control port is opened and then closed at time 100.
        engine.handle(EngineEvent.Accepted(2, ports.mediaControl), 0)
        engine.handle(EngineEvent.Closed(2), 100)
        // The close drops the engine to Reconnecting(1), but no SessionEnded is sent yet.
        assertEquals(LinkState.Reconnecting(1), engine.state)
        // A tick at 200 is still inside the grace, so nothing is notified.
        assertTrue(engine.handle(EngineEvent.Tick, 200).notified().isEmpty())
        // The grace is counted from the close at 100, so this tick is the first moment DASH_CLOSED
        // may be reported.
        val out = engine.handle(EngineEvent.Tick, 100 + LinkTimings().teardownGraceMs)
        assertTrue(out.notified().contains(LinkEvent.SessionEnded(SessionEndReason.DASH_CLOSED)))
    }

    @Test
    fun probeCountsOnlyAnAcceptingReply() {
        assertFalse(ProbeMessages.isAccepted(null))
        assertFalse(ProbeMessages.isAccepted(ProbeMessages.reply(false)))
        assertTrue(ProbeMessages.isAccepted(ProbeMessages.reply(true)))
        // A peer answering with an impossible header gives no reply rather than an exception.
        ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { server ->
            thread { server.accept().use { it.getOutputStream().write(ByteArray(8) { -1 }) } }
            val request = ProbeMessages.request().encode()
            // Port 0 lets the system pick a free port with a backlog of 1. The peer writes eight
            // 0xFF bytes and closes, and ProbeExchange.run must return null for that.
            assertNull(ProbeExchange.run(JvmSocketTransport(), Endpoint("127.0.0.1", server.localPort), request, 1000, 1000, JvmMonotonicClock))
        }
    }

    /**
     * Never yields a frame, so no stream starts and only control traffic and timers are exercised.
     */
    private object NoFrames : FrameSource {
        override fun configure(parameters: StreamParameters) {}
        override fun poll(): ByteArray? = null
        override fun requestKeyFrame() {}
        override fun stop() {}
    }
}
