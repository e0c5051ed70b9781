package com.albeto.aareceiver.protocol

import com.albeto.aareceiver.ConnectionState
import com.albeto.aareceiver.EndReason
import com.albeto.aareceiver.MonotonicClock
import com.albeto.aareceiver.ReceiverConfig
import com.albeto.aareceiver.ReceiverHost
import com.albeto.aareceiver.wire.FrameReader
import com.albeto.aareceiver.wire.MessageLink
import com.albeto.aareceiver.wire.SessionEndedException
import com.albeto.aareceiver.wire.Transport

import java.io.IOException

/**
 * One complete receiver session over a connected transport: version exchange -> TLS
 * -> service discovery -> steady-state dispatch. Returns why the session ended; an
 * I/O or runtime exception becomes a classified end reason rather than leaking to the caller. The
 * transport is closed on every path out.
 *
 * @param onState lifecycle transitions, fired on the session thread.
 * @param onHandshakeCompleted fired once after the auth-complete message is sent.
 */
class ReceiverSession(
    private val transport: Transport,
    private val config: ReceiverConfig,
    private val host: ReceiverHost,
    private val clock: MonotonicClock = MonotonicClock.SYSTEM,
    private val onState: (ConnectionState) -> Unit = {},
    private val onHandshakeCompleted: () -> Unit = {},
) {
    /** Live engine, published for the host's command dispatcher. */
    @Volatile
    var engine: ProtocolEngine? = null
        private set

    /** Night-mode latch; applied to the current engine and to an engine created later. */
    @Volatile
    private var night: Boolean = config.sensors.initialNight

    /** Locally requested end; applied to the engine once it exists and preempts I/O end reasons. */
    @Volatile
    private var localEnd: EndReason? = null

    /** Sets the night-mode latch; valid before the handshake and applied to the engine when created. */
    fun setNight(value: Boolean) {
        night = value
        engine?.setNight(value)
    }

    /** Ends the session locally. Safe from any thread. */
    fun requestEnd(reason: EndReason) {
        localEnd = reason
        val current = engine
        // With no engine yet, closing the transport makes the blocked handshake or read fail.
        // finish then replaces that I/O reason with localEnd.
        if (current != null) current.requestEnd(reason) else transport.close()
    }

    /**
     * Runs the whole session and returns why it ended.
     *
     * Shutdown ordering: stop reading, close the transport, make final host upcalls. A
     * local end (`requestEnd`) preempts I/O outcomes.
     */
    fun run(): SessionResult {
        var handshakeDone = false
        val endReason: EndReason
        val endDetail: String?
        try {
            val reader = FrameReader(transport, config.limits, config.timings.frameCompletionTimeoutMs)
            val handshake = Handshake(transport, reader, config, host)
            onState(ConnectionState.AWAITING_VERSION)
            handshake.exchangeVersion()
            onState(ConnectionState.TLS_HANDSHAKE)
            val cipher = handshake.establishTls()
            handshake.sendAuthComplete()
            // Set only after auth-complete is sent, so any failure before this point reports
            // handshakeDone = false.
            handshakeDone = true
            onHandshakeCompleted()
            onState(ConnectionState.AWAITING_DISCOVERY)

            val link = MessageLink(
                cipher,
                config.limits,
                host.logger,
                config.dumpControlPlaintext,
                { transport.close() },
                { transport.write(it) },
            )
            val protocol = ProtocolEngine(config, link, host, clock) { onState(ConnectionState.RUNNING) }
            // Publish before reading night and localEnd. A concurrent setNight or requestEnd then
            // either reaches the engine itself or is picked up by the next two lines; it may be
            // applied twice.
            engine = protocol
            protocol.setNight(night) // a signal raised during the handshake applies now
            localEnd?.let { protocol.requestEnd(it) }
            var lastFrameNanos = clock.nanoTime()
            while (true) {
                val frame = reader.read(config.timings.tickMs)
                val nowNanos = clock.nanoTime()
                if (frame != null) {
                    link.receive(frame, protocol)
                    // Only a received frame resets the idle clock; ticks and outgoing writes do
                    // not.
                    lastFrameNanos = nowNanos
                } else {
                    // The limit depends on whether a ping has been answered. For example, 5000 ms
                    // becomes 5_000_000_000 ns, which is why the multiplication is done in Long.
                    val idleLimitMs = config.timings.idleLimitMs(protocol.pingAnswered)
                    if (nowNanos - lastFrameNanos >= idleLimitMs * 1_000_000L) {
                        throw SessionEndedException(
                            EndReason.IDLE_TIMEOUT,
                            "nothing received for $idleLimitMs ms",
                        )
                    }
                }
                // Runs after every read, whether or not a frame arrived, so ticks are at most
                // about tickMs plus processing time apart.
                protocol.tick()
                // Leave the loop once a pending end request has reached its deadline.
                val requested = protocol.endRequest
                if (requested != null && clock.nanoTime() >= requested.deadlineNanos) {
                    throw SessionEndedException(requested.reason, requested.detail ?: "session ended")
                }
            }
        } catch (ended: SessionEndedException) {
            endReason = ended.reason
            endDetail = ended.message
        } catch (ioFailure: IOException) {
            endReason = EndReason.IO_ERROR
            endDetail = ioFailure.javaClass.simpleName
        } catch (failure: RuntimeException) {
            endReason = EndReason.INTERNAL_ERROR
            endDetail = "${failure.javaClass.simpleName}${failure.message?.let { ": $it" } ?: ""}"
        } finally {
            // Closed before finish runs, so the final host upcalls in engine.close see a closed
            // transport. An Error escapes the catches above but still closes the transport.
            transport.close()
        }
        return finish(endReason, endDetail, handshakeDone)
    }

    private fun finish(ended: EndReason, detail: String?, handshakeDone: Boolean): SessionResult {
        // A local request preempts a consequential peer I/O outcome; otherwise the peer's reason stands.
        val local = localEnd
        // Example: requestEnd closes the transport and the read fails with IO_ERROR, so localEnd
        // is reported. A non-I/O reason such as IDLE_TIMEOUT is kept as it is.
        val reason = local?.takeIf { ended in IO_REASONS } ?: ended
        // The detail is dropped only when localEnd has replaced the reason, since it described the
        // replaced outcome.
        val safeDetail = detail.takeIf { local == null || ended !in IO_REASONS }
        try {
            engine?.close()
        } catch (failure: RuntimeException) {
            host.logger.event("host callback failed while closing: ${failure.javaClass.simpleName}")
        }
        return SessionResult(reason, handshakeDone, safeDetail)
    }

    private companion object {
        private val IO_REASONS = setOf(
            EndReason.IO_ERROR,
            EndReason.PEER_CLOSED,
            EndReason.FRAMING_ERROR,
            EndReason.TLS_FAILED,
            EndReason.TLS_TIMEOUT,
            EndReason.VERSION_TIMEOUT,
        )
    }
}
