package br.com.albeto.projection.cleanlink

import com.albeto.bikelink.identity.IdentityStore
import com.albeto.bikelink.jvm.BikeLinkClient
import com.albeto.bikelink.platform.LinkTransport
import com.albeto.bikelink.platform.ServiceDiscovery
import com.albeto.bikelink.session.FailureReason
import com.albeto.bikelink.session.LinkListener
import com.albeto.bikelink.session.LinkConfig
import com.albeto.bikelink.session.LinkEvent
import com.albeto.bikelink.session.LinkState
import com.albeto.bikelink.session.SessionEndReason
import com.albeto.bikelink.session.WarningKind
import com.albeto.bikelink.video.StreamParameters

import java.util.EnumMap
import java.util.Locale
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * Runs one dash link: listens for the dash on the link ports, probes it,
 * and retries after a listen failure or an unanswered probe.
 *
 * `CleanLinkRunner` owns no events of its own: every dash message is
 * reported to the [DashEvents] it is given, on a single worker thread.
 */
class CleanLinkRunner(
    private val config: LinkConfig,
    transport: LinkTransport,
    discovery: ServiceDiscovery?,
    identityStore: IdentityStore,
    video: EncodedVideo,
    private val events: DashEvents,
    private val log: (String) -> Unit,
    private val officialAppName: String = "",
    /**
     * Reports why the last listen failed, if known (plus whether a port
     * was already in use). Picks the hint logged before the listen is
     * retried.
     */
    private val listenFailure: () -> ListenFailure? = { null },
    private val nowMs: () -> Long = { System.nanoTime() / 1_000_000 },
    private val listenRetryMs: Long = LISTEN_RETRY_MS,
    sourceFactory: LinkFrameSourceFactory? = null,
) {
    // One daemon thread runs every report and delayed retry in submission order, so handlers never
    // overlap each other and the thread never keeps the process alive.
    private val worker: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { runnable ->
        Thread(runnable, "clean-link-app").apply { isDaemon = true }
    }
    // Both sources get an executor that goes through submit, so their work lands on the worker
    // thread, runs guarded, and is dropped once stopped is set.
    private val source: LinkFrameSource =
        sourceFactory?.create(
            Executor { runnable -> submit { runnable.run() } },
            ::onCanvas,
            nowMs,
        ) ?: PipelineFrameSource(
            video = video,
            worker = Executor { runnable -> submit { runnable.run() } },
            onCanvas = ::onCanvas,
            nowMs = nowMs,
        )
    /** Owns the handshake and re-probing. */
    private val client = BikeLinkClient(
        config = config,
        frameSource = source,
        listener = LinkListener { onEvent(it) },
        transport = transport,
        discovery = discovery,
        identityStore = identityStore,
    )

    // Volatile because stop() and client callbacks can run on different threads; every event,
    // report and retry checks it first.
    @Volatile private var stopped = false

    /** The link has answered at least once (a later drop is a reconnection). */
    @Volatile private var everConnected = false

    // Not volatile: only onEvent and the state handlers it calls read or write these two fields.
    private var heartbeats = 0
    private var neverAnsweredLogged = false
    /** Gates the heartbeat log line. */
    private val heartbeatLog = LinkHeartbeatLog()
    // Time of the last logged warning for each kind; a kind never seen has no entry, so its first
    // warning always logs.
    private val lastWarningAt = EnumMap<WarningKind, Long>(WarningKind::class.java)

    /** Current link phase. */
    val state: LinkState get() = client.state

    /**
     * True once the link is streaming and at least one frame has been
     * delivered. Distinct from state == Streaming alone.
     */
    val isStreaming: Boolean get() = state == LinkState.Streaming && source.framesDelivered > 0

    /** Field diagnostic: the control links while negotiating, all four while streaming. */
    val activeConnections: Int
        get() = when (state) {
            // Reported from the state alone; these are fixed counts, not live socket counts.
            LinkState.Negotiating -> CONTROL_LINKS
            LinkState.Streaming -> ALL_LINKS
            else -> 0
        }

    /**
     * True while the link is coming back after a loss. Only an ESTABLISHED
     * link counts: probing before the first answer is not a reconnection.
     */
    val reconnecting: Boolean
        get() = !stopped && everConnected && when (state) {
            is LinkState.Reconnecting, is LinkState.Probing, LinkState.AwaitingDash -> true
            else -> false
        }

    /**
     * The re-probing budget ran out after the link had been established:
     * the bike's network is probably gone, not merely flaky.
     */
    val reconnectExhausted: Boolean
        get() = !stopped && everConnected && state == LinkState.Failed(FailureReason.DASH_UNREACHABLE)

    val framesDelivered: Long get() = source.framesDelivered
    fun msSinceLastFrame(): Long = source.msSinceLastFrame()

    fun start() {
        // A stopped runner is never started again.
        if (stopped) return
        log(
            "[LINK] waiting for the dash on ports ${config.ports.control}/" +
                "${config.ports.mediaControl}/${config.ports.mediaData}, " +
                "probing ${config.dashHost}:${config.ports.probe}",
        )
        client.start()
    }

    /** Closes the client and shuts the worker down; later calls do nothing. */
    @Throws(InterruptedException::class)
    fun stop() {
        // A second stop() returns here without touching the client or the worker.
        if (stopped) return
        // Set before close() so any event the client emits while closing is ignored by onEvent.
        stopped = true
        try {
            client.close()
        } finally {
            // In finally so the worker stops even if close() throws; shutdownNow() also discards
            // queued reports and pending listen retries.
            worker.shutdownNow()
        }
    }

    private fun onEvent(event: LinkEvent) {
        // Events that arrive after stop() are neither logged nor reported.
        if (stopped) return
        when (event) {
            is LinkEvent.StateChanged -> onState(event.state)
            is LinkEvent.DashIdentified -> {
                val info = event.info
                log(
                    "[LINK] *** CLIENT_INFO from bike *** huName=${info.huName} " +
                        "channel=${info.channel} sdk=${info.sdkVersion} " +
                        "model=${event.model.id} identity=${event.identity.bluetoothName}",
                )
                // Reports to the caller run on the worker thread.
                submit {
                    events.identified(info, event.model.id)
                }
            }

            is LinkEvent.SerialReceived -> {
                log("[LINK] CHECK_SN received: the dash accepted our answer")
                submit {
                    events.serial(event.serial)
                }
            }

            // The stream came up, not the pipeline: only the first pulled
            // frame proves video.
            is LinkEvent.StreamConfigured ->
                event.parameters.run {
                    log(
                        "[LINK] dash canvas ${canvasWidth}x$canvasHeight -> " +
                            "stream ${width}x$height $frameRate fps ${bitrateBps / 1000} kbps " +
                            "($profile)",
                    )
                }

            is LinkEvent.PullRate -> {
                heartbeats++
                val streaming = isStreaming
                // The heartbeat gate decides whether this tick is logged.
                if (heartbeatLog.due(streaming, event.pullsPerSecond, nowMs())) {
                    log(
                        "[LINK] hb#$heartbeats probed=true video=$streaming " +
                            "framesSent=${source.framesDelivered} " +
                            "pulls=${String.format(Locale.US, "%.1f", event.pullsPerSecond)}/s",
                    )
                }
            }

            is LinkEvent.Touch ->
                submit {
                    events.touch(event.event)
                }

            is LinkEvent.SessionEnded -> {
                log("[LINK] bike closed (${event.reason.name.lowercase()})")
                // The next session starts with a fresh heartbeat gate.
                heartbeatLog.reset()
                // STOPPED is this runner's own stop, so the caller is told only about drops it did
                // not request.
                if (event.reason != SessionEndReason.STOPPED) {
                    submit {
                        events.dropped(event.reason.name.lowercase())
                    }
                }
            }

            is LinkEvent.Warning -> onWarning(event)
        }
    }

    private fun onState(state: LinkState) {
        when (state) {
            // Later attempts are logged by onReconnecting.
            is LinkState.Probing ->
                if (state.attempt == 0) {
                    log("[PROBE] asking the dash to connect")
                }

            is LinkState.AwaitingDash ->
                log("[PROBE] the dash accepted: waiting for it to connect back")

            is LinkState.Negotiating -> {
                // Set on the first connect-back and never cleared, so later Probing or
                // AwaitingDash states count as reconnecting.
                everConnected = true
                log("[LINK] dash connected: handshake")
            }

            is LinkState.Streaming -> log("[LINK] the dash is pulling video")
            is LinkState.Stopped, is LinkState.Starting -> Unit
            is LinkState.Reconnecting -> onReconnecting(state.attempt)
            is LinkState.Failed -> onFailed(state.reason)
        }
    }

    private fun onReconnecting(attempt: Int) {
        val maxAttempts = config.timings.maxReconnectAttempts
        val wait = config.timings.reconnectDelayMs(attempt)
        // For an established link every attempt is logged and the never-answered hint does not
        // apply.
        if (everConnected) {
            log("[LINK] link lost — re-probing (attempt $attempt/$maxAttempts) in ${wait}ms")
            return
        }
        // A dash that has not answered yet is retried; a long wait is
        // diagnosed once, not on every attempt.
        log("[PROBE] the dash did not answer (attempt $attempt/$maxAttempts), trying again in ${wait}ms")
        // With NEVER_ANSWERED_HINT_ATTEMPT = 3, attempts 1 and 2 log only the retry line, and
        // attempt 3 also logs the hint, only once per runner.
        if (attempt >= NEVER_ANSWERED_HINT_ATTEMPT && !neverAnsweredLogged) {
            neverAnsweredLogged = true
            log(
                "!! SoftAP is up but EasyConn never answered ($attempt attempts so far; " +
                    "is the dash on its connection screen?)",
            )
        }
    }

    private fun onFailed(reason: FailureReason) {
        when (reason) {
            // A failed listen is retried after listenRetryMs.
            FailureReason.LISTEN_FAILED -> {
                // Read once, so the hint and the retry use the same failure snapshot.
                val failure = listenFailure()
                when {
                    // Unknown cause or a port in use: most likely another app
                    // holds the link ports.
                    failure == null || failure.portInUse ->
                        log(
                            "!! link ports are held by another app (usually the " +
                                "${if (officialAppName.isBlank()) "official" else "official $officialAppName"} app): " +
                                "close it; trying again in ${listenRetryMs}ms",
                        )

                    else ->
                        log(
                            "[LINK] cannot listen on port ${failure.port} (${failure.detail}); " +
                                "trying again in ${listenRetryMs}ms",
                        )
                }
                schedule(listenRetryMs) {
                    // stop() can run during the wait; the check keeps a retry that has already
                    // started from restarting a closed client.
                    if (!stopped) client.start()
                }
            }

            // The probe budget ran out without ever establishing the link:
            // start the whole cycle over after listenRetryMs instead of
            // parking for good.
            FailureReason.DASH_UNREACHABLE -> {
                val attempts = config.timings.maxReconnectAttempts
                // An established link that exhausts its re-probes is not restarted here;
                // reconnectExhausted stays true until the state changes.
                if (everConnected) {
                    log("[LINK] gave up re-probing after $attempts attempts: the bike network is probably gone")
                } else {
                    log(
                        "!! SoftAP is up but EasyConn never answered ($attempts attempts); " +
                            "starting over in ${listenRetryMs}ms",
                    )
                    // The cause was just reported, so later cycles skip the per-attempt hint.
                    neverAnsweredLogged = true
                    schedule(listenRetryMs) {
                        if (!stopped) client.start()
                    }
                }
            }
        }
    }

    private fun onWarning(warning: LinkEvent.Warning) {
        // Warnings of the same kind within WARNING_MIN_INTERVAL_MS of the
        // last logged one are dropped.
        val now = nowMs()
        val last = lastWarningAt[warning.kind]
        // With a 5000 ms interval, warnings at 0, 3000 and 5000 ms log at 0 and 5000; the dropped
        // one does not move the window.
        if (last != null && now - last < WARNING_MIN_INTERVAL_MS) return
        lastWarningAt[warning.kind] = now
        log("[LINK] warning ${warning.kind.name.lowercase()}: ${warning.detail}")
    }

    // The frame source reports encoder-canvas changes.
    private fun onCanvas(parameters: StreamParameters) {
        // Called directly, not through submit, on whatever thread the frame source uses.
        events.canvas(parameters)
    }

    /** Queues a report on the worker thread. */
    private fun submit(task: () -> Unit) = schedule(0, task)

    private fun schedule(delayMs: Long, task: () -> Unit) {
        try {
            // A delay of 0 runs the task as soon as the worker reaches it, after earlier queued
            // tasks.
            worker.schedule(Runnable { runGuarded(task) }, delayMs, TimeUnit.MILLISECONDS)
        } catch (_: RejectedExecutionException) {
            // A report can lose the race with shutdownNow(); nobody is left
            // to receive it, and a dying process should not crash on it.
        }
    }

    private fun runGuarded(task: () -> Unit) {
        // Reports still queued when stop() runs are dropped.
        if (stopped) return
        try {
            task()
        } catch (e: Exception) {
            // A handler failure is logged instead of reaching the worker
            // thread's uncaught-exception path.
            log("[LINK] app-side handler failed: ${e.javaClass.simpleName}: ${e.message.orEmpty()}")
        }
    }

    companion object {
        /** Connections open while negotiating and while streaming. */
        private const val CONTROL_LINKS = 2
        /**
         * Two control links plus the two media links.
         */
        private const val ALL_LINKS = 4

        /** Delay before the link is started again after a listen failure or an unreachable dash. */
        const val LISTEN_RETRY_MS = 5_000L

        /** Attempt from which the never-answered hint is logged, once. */
        const val NEVER_ANSWERED_HINT_ATTEMPT = 3

        /** Suppresses duplicate stall warnings of one kind. */
        const val WARNING_MIN_INTERVAL_MS = 5_000L
    }
}
