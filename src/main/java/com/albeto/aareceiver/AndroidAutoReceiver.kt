package com.albeto.aareceiver

import com.albeto.aareceiver.protocol.ProtocolEngine
import com.albeto.aareceiver.protocol.ReceiverSession
import com.albeto.aareceiver.wire.Dialer
import com.albeto.aareceiver.wire.SocketTransport
import com.albeto.aareceiver.wire.Transport
import java.io.IOException

/**
 * A self-reconnecting Android Auto receiver.
 *
 * By default it dials the head-unit server on loopback port 5277 and redials according to
 * [reconnectPolicy] after a connection failure or a session end.
 *
 * [host] supplies the state listener, the logger and the user-exit reopen decision.
 * Configuration can change later through [reconfigure].
 *
 * Lifecycle: [start] launches the dial loop on its own thread; [stop] ends the active
 * session and joins the loop. Calling [start] while running is a no-op, and so is [stop]
 * while stopped.
 */
class AndroidAutoReceiver(
    config: ReceiverConfig,
    private val host: ReceiverHost,
    private val dialer: Dialer = loopbackDialer(),
    /** Retry cadence and reconnect timings. */
    val reconnectPolicy: ReconnectPolicy = ReconnectPolicy(),
    private val clock: MonotonicClock = MonotonicClock.SYSTEM
) : InputInjector {

    private val lock = Object()
    private var config = config
    private var night = config.sensors.initialNight
    private var running = false
    private var session: ReceiverSession? = null
    private var thread: Thread? = null
    private var pendingConfig: ReceiverConfig? = null

    /** The current connection state, readable from any thread. */
    @Volatile
    var state: ConnectionState = ConnectionState.IDLE
        private set

    /** The configuration that will drive the next dial (a pending reconfigure takes effect first). */
    val currentConfig: ReceiverConfig
        get() = synchronized(lock) { pendingConfig ?: config }

    /**
     * Starts the self-reconnecting dial loop on a daemon thread. A no-op while the loop is
     * already running.
     */
    fun start() {
        synchronized(lock) {
            if (running) return
            running = true
            val loop = Thread({ dialLoop() }, "aa-receiver")
            loop.isDaemon = true
            loop.start()
            thread = loop
        }
    }

    /**
     * Tears down the active connection and joins the dial loop. Bounded: gives up waiting
     * after [STOP_JOIN_MS]. A no-op when the loop is not running; safe to call twice.
     */
    fun stop() {
        val loop = synchronized(lock) {
            if (!running) return
            running = false
            // Ended under the lock so that the session seen here cannot be swapped before the
            // call.
            session?.requestEnd(EndReason.LOCAL_STOP)
            // Wakes sleepWhileRunning at once, so stop does not wait out a reconnect delay.
            lock.notifyAll()
            thread
        }
        // Joined outside the lock because the loop's finally block needs it. This is skipped on
        // the loop thread itself, e.g. when a listener calls stop, since that thread would wait on
        // its own end.
        if (loop != null && loop !== Thread.currentThread()) loop.join(STOP_JOIN_MS)
    }

    /**
     * Queues [newConfig] for the next dial: if it differs from the current one, the live
     * session is ended. Returns false when there is nothing to change. Safe to call while stopped.
     */
    fun reconfigure(newConfig: ReceiverConfig): Boolean = synchronized(lock) {
        // Compared with the pending value first, so queuing the same config twice returns false.
        if (newConfig == (pendingConfig ?: config)) return false
        pendingConfig = newConfig
        session?.requestEnd(EndReason.RECONFIGURE)
        true
    }

    /** Switches day/night; the change is applied to the live session, if any. */
    fun setNight(value: Boolean) {
        val current = synchronized(lock) {
            // Stored so that a session created later gets the same mode.
            night = value
            session
        }
        // Called outside the lock so that session work does not hold it.
        current?.setNight(value)
    }

    /** Reports a decoded frame to the live session's engine. */
    fun reportFrameDecoded() {
        engine()?.reportFrameDecoded()
    }

    /**
     * Sends one microphone PCM segment over the live connection. Returns false while no
     * session is connected.
     */
    fun sendMicrophoneAudio(
        timestampMicros: Long,
        pcm: ByteArray,
        offset: Int = 0,
        length: Int = pcm.size - offset
    ): Boolean = engine()?.sendMicrophoneAudio(timestampMicros, pcm, offset, length) ?: false

    /** Sends one key-down/up edge; false when no session is connected. */
    override fun sendKey(keyCode: Int, down: Boolean): Boolean =
        engine()?.sendKey(keyCode, down) ?: false

    /** Sends a complete key press; false when no session is connected. */
    override fun pressKey(keyCode: Int): Boolean = engine()?.pressKey(keyCode) ?: false

    /** Sends a rotary-encoder rotation; false when no session is connected. */
    override fun rotate(steps: Int): Boolean = engine()?.rotate(steps) ?: false

    /** Sends one touch event; false when no session is connected. */
    override fun sendTouch(
        action: TouchAction,
        pointers: List<TouchPointer>,
        actionIndex: Int
    ): Boolean = engine()?.sendTouch(action, pointers, actionIndex) ?: false

    private fun engine(): ProtocolEngine? = synchronized(lock) { session }?.engine

    private fun dialLoop() {
        val listener = host.stateListener
        var delay = reconnectPolicy.delayBeforeFirstDial()

        try {
            while (true) {
                if (delay > 0) {
                    setState(ConnectionState.WAITING_TO_DIAL)
                    listener?.let { notifySafely { it.onNextDialScheduled(delay) } }
                }
                // False once stopped or interrupted; returning then runs the finally block, which
                // leaves the state IDLE.
                if (!sleepWhileRunning(delay)) return

                // A pending config is taken and cleared in one step, so each dial uses exactly one
                // config.
                val current = synchronized(lock) {
                    pendingConfig?.let {
                        config = it
                        pendingConfig = null
                    }
                    config
                }

                setState(ConnectionState.DIALLING)
                val transport: Transport = try {
                    dialer.connect(reconnectPolicy.timings.connectTimeoutMs)
                } catch (e: IOException) {
                    listener?.let { notifySafely { it.onDialFailed(e.javaClass.simpleName) } }
                    // No session was made; the policy chooses the backoff before the next try.
                    delay = reconnectPolicy.onConnectFailed()
                    continue
                }

                reconnectPolicy.onConnected()
                val next = ReceiverSession(
                    transport = transport,
                    config = current,
                    host = host,
                    clock = clock,
                    onState = ::setState,
                    onHandshakeCompleted = reconnectPolicy::onHandshakeCompleted
                )
                // stop may have run during the dial. Publishing the session and applying night
                // under the same lock means a concurrent setNight is not lost.
                val active = synchronized(lock) {
                    val owns = running && thread === Thread.currentThread()
                    if (owns) {
                        session = next
                        next.setNight(night)
                    }
                    owns
                }
                // Stopped meanwhile: this transport is never handed to a session, so it is closed
                // here.
                if (!active) {
                    transport.close()
                    return
                }

                val result = next.run()
                // Read while clearing the session, so a reconfigure that ended this session is
                // seen here.
                val pendingRedialConfig = synchronized(lock) {
                    if (session === next) session = null
                    pendingConfig != null
                }
                listener?.let { notifySafely { it.onSessionEnded(result.reason, result.detail) } }

                when (result.reason) {
                    EndReason.LOCAL_STOP -> {
                        reconnectPolicy.onSessionEndedWithoutRedial()
                        return
                    }
                    EndReason.USER_EXIT -> {
                        // A queued reconfigure always redials after a user exit, without asking
                        // the host.
                        val userExitDelay = if (pendingRedialConfig) {
                            reconnectPolicy.onUserExit()
                        } else {
                            val reopen = try {
                                host.reopenAfterUserExit()
                            } catch (e: RuntimeException) {
                                false
                            }
                            if (reopen) reconnectPolicy.onUserExit() else null
                        }
                        if (userExitDelay == null) {
                            reconnectPolicy.onSessionEndedWithoutRedial()
                            return
                        }
                        delay = userExitDelay
                    }
                    else -> delay = reconnectPolicy.onSessionEnded()
                }
            }
        } finally {
            // Reset on every exit path, including exceptions, so start can launch a new loop.
            // Only the loop that still owns the fields resets them; a newer loop keeps its own.
            val owner = synchronized(lock) {
                val owns = thread === Thread.currentThread()
                if (owns) {
                    running = false
                    session = null
                    thread = null
                }
                owns
            }
            if (owner) setState(ConnectionState.IDLE)
        }
    }

    /** Waits [delayMs] unless [stop] is called first; returns whether the loop should continue. */
    private fun sleepWhileRunning(delayMs: Long): Boolean {
        val deadlineNanos = System.nanoTime() + delayMs * 1_000_000
        synchronized(lock) {
            while (running && thread === Thread.currentThread()) {
                // Rounded up so that wait never gets 0, which would wait forever. For example, 0.4
                // ms left becomes 1 ms.
                val remainingMs = (deadlineNanos - System.nanoTime() + 999_999) / 1_000_000
                if (remainingMs <= 0) return true
                try {
                    lock.wait(remainingMs)
                } catch (wakeup: InterruptedException) {
                    // The interrupt flag is restored for the thread's owner, and the loop ends.
                    Thread.currentThread().interrupt()
                    return false
                }
            }
        }
        // Reached only when running became false, meaning stop was called.
        return false
    }

    private fun setState(newState: ConnectionState) {
        // A repeated state is not announced again to the listener.
        if (state == newState) return
        state = newState
        host.stateListener?.let { listener -> notifySafely { listener.onStateChanged(newState) } }
    }

    /** Listener callbacks run on the loop thread and must not kill it: faults are logged. */
    private inline fun notifySafely(block: () -> Unit) {
        try {
            block()
        } catch (e: RuntimeException) {
            host.logger.event("state listener failed: ${e.javaClass.simpleName}")
        }
    }

    companion object {
        /** The head-unit server's loopback port. */
        const val HEAD_UNIT_SERVER_PORT = 5277

        /** The head-unit server's loopback host. */
        const val HEAD_UNIT_SERVER_HOST = "127.0.0.1"

        /**
         * The port the default dialer uses: [HEAD_UNIT_SERVER_PORT] unless `-Dalbeto.aa.port=N`
         * (or a test) points it at a head-unit server stand-in elsewhere.
         */
        @Volatile
        var headUnitServerPort: Int = System.getProperty("albeto.aa.port")?.toIntOrNull() ?: HEAD_UNIT_SERVER_PORT

        /** The default dialer: the head-unit server over loopback. */
        fun loopbackDialer(): Dialer = SocketTransport.dialer(HEAD_UNIT_SERVER_HOST, headUnitServerPort)

        private const val STOP_JOIN_MS = 5_000L
    }
}
