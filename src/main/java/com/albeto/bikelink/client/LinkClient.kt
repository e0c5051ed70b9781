/*
 * Runs a single-threaded LinkEngine on a loop thread and turns the EngineActions it returns into
 * real work: opening listeners, probing, discovery, and sending on or closing connections. Work
 * that blocks runs on spawned threads and comes back to the loop through post, which goes into a
 * bounded queue, or into the deferred list when the caller is the loop thread itself. Accepted
 * connections are kept in a map keyed by an increasing id, guarded by the shared lock along with
 * the allowed-peer set. Each connection is torn down once through its handle, and close ends the
 * loop, which then stops the engine and closes every remaining connection and acceptor.
 */
package com.albeto.bikelink.client

import com.albeto.bikelink.identity.IdentityStore
import com.albeto.bikelink.platform.ConnectionAcceptor
import com.albeto.bikelink.platform.HuidSigner
import com.albeto.bikelink.platform.LinkThread
import com.albeto.bikelink.platform.LinkThreads
import com.albeto.bikelink.platform.LinkTransport
import com.albeto.bikelink.platform.MonotonicClock
import com.albeto.bikelink.platform.PeerAddresses
import com.albeto.bikelink.platform.ServiceDiscovery
import com.albeto.bikelink.platform.StreamConnection
import com.albeto.bikelink.platform.TransportException
import com.albeto.bikelink.platform.WaitInterruptedException
import com.albeto.bikelink.platform.WallClock
import com.albeto.bikelink.session.EngineAction
import com.albeto.bikelink.session.EngineDeps
import com.albeto.bikelink.session.EngineEvent
import com.albeto.bikelink.session.LinkConfig
import com.albeto.bikelink.session.LinkEngine
import com.albeto.bikelink.session.LinkEvent
import com.albeto.bikelink.session.LinkListener
import com.albeto.bikelink.session.LinkState
import com.albeto.bikelink.session.ProbeExchange
import com.albeto.bikelink.session.WarningKind
import com.albeto.bikelink.video.FrameSource

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * Async BikeLink client. Every [LinkEngine] call happens on one internal thread. Engine
 * actions return immediately: blocking work runs on worker threads and accept loops and is
 * reported back as events. Each connection has its own reader and writer threads.
 */
class LinkClient(
    private val config: LinkConfig,
    frameSource: FrameSource,
    private val listener: LinkListener,
    private val transport: LinkTransport,
    signer: HuidSigner,
    wallClock: WallClock,
    identityStore: IdentityStore,
    private val discovery: ServiceDiscovery?,
    private val clock: MonotonicClock,
    private val restrictPeersToDash: Boolean,
    private val threads: LinkThreads,
    private val peerAddresses: PeerAddresses,
) {
    private val engine = LinkEngine(
        config,
        EngineDeps(frameSource, signer, wallClock, identityStore),
    )
    /**
     * Carries EngineEvents and the SHUTDOWN sentinel, which is why it is typed Any.
     */
    private val events = threads.newQueue<Any>(EVENT_QUEUE_CAPACITY)
    /**
     * Only read and written on the loop thread, so it needs no lock.
     */
    private val deferred = ArrayDeque<EngineEvent>()

    // Guards connections and allowed peers across threads.
    private val shared = threads.newLock()
    private val connections = HashMap<Int, ConnectionHandle>()
    private val allowedPeers = HashSet<String>()
    /**
     * Connection ids start at 1 and come from accept threads, so they are counted atomically.
     */
    private val nextConnectionId = AtomicInteger(1)

    private val shutDown = AtomicBoolean(false)
    private val lifecycleLock = threads.newLock()
    @Volatile
    private var loopThread: LinkThread? = null
    /**
     * Replaced only on the loop thread, by execute, openListeners and the shutdown path of
     * runLoop.
     */
    private var acceptors: List<ConnectionAcceptor> = emptyList()

    /** Last known link state. Updated on the engine thread before the listener is notified. */
    @Volatile
    var state: LinkState = LinkState.Stopped
        private set

    /**
     * The loop thread is created under lifecycleLock so that concurrent start calls create at most
     * one; Start is posted after the lock is released.
     */
    fun start() {
        lifecycleLock.lock()
        try {
            check(!shutDown.get()) { "client is closed" }
            if (loopThread == null) {
                loopThread = threads.start("bikelink-engine") { runLoop() }
            }
        } finally {
            lifecycleLock.unlock()
        }
        post(EngineEvent.Start)
    }

    fun stop() {
        post(EngineEvent.Stop)
    }

    fun notifyFrameAvailable() {
        if (!shutDown.get()) events.offer(EngineEvent.Tick)
    }

    /**
     * Final shutdown: close every connection, stop the engine loop. Irreversible; further calls
     * to [start] throw and further posted events are ignored.
     */
    @Throws(InterruptedException::class)
    fun close() {
        lifecycleLock.lock()
        val thread = try {
            // getAndSet makes every close after the first return at once; a client that was never
            // started is only marked closed.
            if (shutDown.getAndSet(true)) return
            loopThread
        } finally {
            lifecycleLock.unlock()
        }
        if (thread == null) return
        // Clearing drops pending events and makes room in the bounded queue for the sentinel.
        events.clear()
        events.offer(SHUTDOWN)
        // Joining from the loop thread, for example from inside a listener callback, would wait on
        // itself, so that case skips the join; otherwise the wait is capped at 5000 ms.
        if (!thread.isCurrent()) thread.join(CLOSE_JOIN_MS)
    }

    private fun runLoop() {
        try {
            while (true) {
                // The wait is bounded by the delay the engine reports, and a timeout is fed to the
                // engine as a Tick.
                val item = events.poll(engine.wakeDelayMs()) ?: EngineEvent.Tick
                if (item === SHUTDOWN) break
                dispatch(item as EngineEvent)
                // Events the loop thread produced for itself are handled here, in order, before
                // the next queued event.
                while (true) {
                    val event = deferred.removeFirstOrNull() ?: break
                    dispatch(event)
                }
            }
        } finally {
            // Also runs when the loop ends through an exception, so posts from worker threads stop
            // retrying.
            shutDown.set(true)
            try {
                runEngine(EngineEvent.Stop)
            } catch (_: RuntimeException) {
            }
            // Copied under the lock because each handle.close removes itself from the map under
            // the same lock.
            shared.lock()
            val remaining = try {
                connections.values.toList()
            } finally {
                shared.unlock()
            }
            for (handle in remaining) handle.close()
            for (acceptor in acceptors) acceptor.close()
            acceptors = emptyList()
        }
    }

    /**
     * After a failure the listener gets a warning and the engine is sent Stop, so the loop keeps
     * running with the session stopped.
     */
    private fun dispatch(event: EngineEvent) {
        try {
            runEngine(event)
        } catch (e: RuntimeException) {
            // Keep the engine thread alive after an engine failure, then stop the session.
            notifyListener(
                LinkEvent.Warning(WarningKind.PROTOCOL_ERROR, "internal failure: $e"),
            )
            try {
                runEngine(EngineEvent.Stop)
            } catch (stopError: RuntimeException) {
                notifyListener(
                    LinkEvent.Warning(WarningKind.PROTOCOL_ERROR, "failure while stopping: " + stopError),
                )
            }
        }
    }

    private fun runEngine(event: EngineEvent) {
        for (action in engine.handle(event, clock.nowMillis())) execute(action)
    }

    private fun execute(action: EngineAction) {
        when (action) {
            is EngineAction.OpenListeners -> openListeners(action.ports)
            EngineAction.CloseListeners -> {
                for (a in acceptors) a.close()
                acceptors = emptyList()
            }
            is EngineAction.Probe -> spawn("bikelink-probe") {
                val reply = ProbeExchange.run(
                    transport,
                    action.endpoint,
                    action.request,
                    action.connectTimeoutMs,
                    action.replyTimeoutMs,
                    clock,
                )
                post(EngineEvent.ProbeFinished(action.token, reply))
            }
            is EngineAction.Discover -> spawn("bikelink-discovery") {
                // A missing discovery service and a failed lookup both give null, which reaches
                // the engine as a DiscoveryFinished with no endpoint.
                val found = try {
                    discovery?.find(action.timeoutMs)
                } catch (_: RuntimeException) {
                    null
                }
                // The discovered host is allowed before the result is posted, so an accept from it
                // that follows passes the peer filter.
                found?.let { allowPeer(it.endpoint.host) }
                post(EngineEvent.DiscoveryFinished(action.token, found?.endpoint))
            }
            is EngineAction.Send -> connection(action.connection)?.send(action.data)
            is EngineAction.Close -> connection(action.connection)?.close()
            is EngineAction.Notify -> {
                // Updated before the listener runs, so a listener reading state sees the new
                // value.
                if (action.event is LinkEvent.StateChanged) state = action.event.state
                notifyListener(action.event)
            }
        }
    }

    /**
     * An unknown or already closed id gives null, which makes Send and Close on it do nothing.
     */
    private fun connection(id: Int): ConnectionHandle? {
        shared.lock()
        try {
            return connections[id]
        } finally {
            shared.unlock()
        }
    }

    /** Listener failures must not crash the engine thread. */
    private fun notifyListener(event: LinkEvent) {
        try {
            listener.onEvent(event)
        } catch (_: RuntimeException) {
            // best-effort delivery
        }
    }

    private fun openListeners(ports: List<Int>) {
        // The configured dash host is always allowed to connect.
        allowPeer(config.dashHost)
        val opened = ArrayList<ConnectionAcceptor>()
        try {
            // Opening is all or nothing: if any port fails, the acceptors already opened are
            // closed and the engine gets ListenFailed.
            for (port in ports) opened.add(transport.listen(port))
        } catch (e: TransportException) {
            opened.forEach { it.close() }
            // openListeners runs on the loop thread, so its result goes straight to deferred
            // instead of through post.
            deferred.addLast(EngineEvent.ListenFailed(e.message ?: "listen failed"))
            return
        }
        acceptors = opened
        // Indexes of opened match ports because ports are opened in order and a failure returns
        // before this point.
        opened.forEachIndexed { index, acceptor ->
            spawn("bikelink-accept-${ports[index]}") { acceptLoop(acceptor, ports[index]) }
        }
        deferred.addLast(EngineEvent.ListenersOpened)
    }

    /**
     * A TransportException from accept ends this loop and its thread.
     */
    private fun acceptLoop(acceptor: ConnectionAcceptor, port: Int) {
        while (true) {
            val connection = try {
                acceptor.accept()
            } catch (_: TransportException) {
                return
            }
            // A rejected peer is closed before it gets an id, so the engine never hears of it.
            if (restrictPeersToDash && !isAllowedPeer(connection.remoteHost)) {
                connection.close()
                continue
            }
            val handle = ConnectionHandle(nextConnectionId.getAndIncrement(), connection)
            shared.lock()
            try {
                connections[handle.id] = handle
            } finally {
                shared.unlock()
            }
            // Accepted is posted before the reader starts, so it always reaches the engine before
            // any Received for this id.
            post(EngineEvent.Accepted(handle.id, port))
            handle.start()
        }
    }

    private fun isAllowedPeer(host: String): Boolean {
        // Both checking and adding use the canonical form, so differently written forms of one
        // address compare equal.
        val key = peerAddresses.canonical(host)
        shared.lock()
        try {
            return key in allowedPeers
        } finally {
            shared.unlock()
        }
    }

    private fun allowPeer(host: String) {
        val key = peerAddresses.canonical(host)
        shared.lock()
        try {
            allowedPeers.add(key)
        } finally {
            shared.unlock()
        }
    }

    /**
     * Enqueue an event for the engine thread. Called from the engine thread itself (actions that
     * complete synchronously), it is deferred to the loop to avoid re-entrant engine calls — and
     * to avoid blocking that thread on its own queue.
     */
    private fun post(event: EngineEvent) {
        // Events posted from the loop thread go to deferred, because offering to its own full
        // queue would block it.
        val loop = loopThread
        if (loop?.isCurrent() == true) {
            deferred.addLast(event)
            return
        }
        // Off the loop thread, a full queue is retried every 100 ms until it has room; once shut
        // down the event is dropped.
        while (!shutDown.get()) {
            try {
                if (events.offer(event, POST_RETRY_MS)) return
            } catch (_: WaitInterruptedException) {
                // Re-assert the interrupt on the current thread.
                threads.interruptCurrent()
                // After an interrupt the event is dropped and the thread's interrupt flag is set
                // again.
                return
            }
        }
    }

    private fun spawn(name: String, body: () -> Unit) {
        threads.start(name, body)
    }

    /** Owns one connection: its read/write loops and teardown all run through here. */
    private inner class ConnectionHandle(
        val id: Int,
        private val connection: StreamConnection,
    ) {
        private val outbox = threads.newQueue<ByteArray>()
        /**
         * Counts bytes that send has queued and the writer has not yet taken.
         */
        private val queuedBytes = AtomicLong(0)
        private val closed = AtomicBoolean(false)

        fun start() {
            spawn("bikelink-read-$id", ::readLoop)
            spawn("bikelink-write-$id", ::writeLoop)
        }

        fun send(data: ByteArray) {
            if (closed.get()) return
            // With 8,388,608 bytes already queued, a 1-byte send brings the count to 8,388,609,
            // which is above the limit, so the connection is closed.
            if (queuedBytes.addAndGet(data.size.toLong()) > OUTBOX_LIMIT_BYTES) {
                // Peer is not draining; drop the connection rather than grow the outbox.
                close()
                return
            }
            outbox.offer(data)
        }

        fun close() {
            // The first caller, whether reader, writer, engine or shutdown, runs the teardown;
            // every later call returns.
            if (!closed.compareAndSet(false, true)) return
            connection.close()
            outbox.clear()
            // Clearing and then offering POISON wakes a writer blocked in take and stops it before
            // any stale data is written.
            outbox.offer(POISON)
            shared.lock()
            try {
                connections.remove(id)
            } finally {
                shared.unlock()
            }
            // Every handle posts Closed exactly once, so the engine learns of each ending
            // connection however it ended.
            post(EngineEvent.Closed(id))
        }

        private fun readLoop() {
            val buffer = ByteArray(READ_BUFFER)
            try {
                while (true) {
                    val n = connection.read(buffer)
                    // A negative count ends the stream and a zero count is skipped.
                    if (n < 0) break
                    // Copied because the buffer is reused by the next read.
                    if (n > 0) post(EngineEvent.Received(id, buffer.copyOf(n)))
                }
            } catch (_: TransportException) {
            }
            close()
        }

        private fun writeLoop() {
            while (true) {
                val data = try {
                    outbox.take()
                } catch (_: WaitInterruptedException) {
                    break
                }
                // Data left in the queue when another thread closed the handle is not written.
                if (data === POISON || closed.get()) break
                queuedBytes.addAndGet(-data.size.toLong())
                try {
                    connection.write(data)
                } catch (_: TransportException) {
                    break
                }
            }
            close()
        }
    }

    private companion object {
        /**
         * Matched by identity, so an empty payload sent by the engine does not stop the writer.
         */
        val POISON = ByteArray(0)
        /**
         * A plain object that can never be an EngineEvent, so runLoop can tell it apart by
         * identity.
         */
        val SHUTDOWN = Any()
        const val EVENT_QUEUE_CAPACITY = 1024
        const val OUTBOX_LIMIT_BYTES = 8L * 1024 * 1024
        const val READ_BUFFER = 64 * 1024
        const val POST_RETRY_MS = 100L
        const val CLOSE_JOIN_MS = 5000L
    }
}
