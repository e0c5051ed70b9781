package br.com.albeto.projection.session

import android.content.Context
import android.os.SystemClock
import br.com.albeto.aacontrol.PhoneControlRules
import br.com.albeto.handlebar.HandlebarMode
import br.com.albeto.handlebar.HandlebarPrefs
import br.com.albeto.projection.DashLogWriter
import br.com.albeto.projection.HomeTestFlags
import br.com.albeto.projection.aacontrol.AaControlPrefs
import br.com.albeto.projection.cleanaa.CleanAaReceiver
import br.com.albeto.projection.cleanvideo.CleanVideoHostFactory
import br.com.albeto.projection.dash.AaFrame
import br.com.albeto.projection.dash.ActiveDash
import br.com.albeto.projection.dash.DashStore
import br.com.albeto.projection.dash.StoredDashIds
import br.com.albeto.projection.profile.AaGeometry
import br.com.albeto.projection.profile.DashGeometry
import br.com.albeto.projection.profile.DashLayout
import br.com.albeto.projection.profile.GeometryRestartAction
import br.com.albeto.projection.profile.GeometryRestartPolicy
import br.com.albeto.projection.video.DashOverlay
import br.com.albeto.recovery.ExitAction
import br.com.albeto.recovery.ExitPolicy
import com.albeto.bikestore.CanvasSize
import com.albeto.bikestore.PanelMatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException

/**
 * Starts and stops Android Auto projection: the video host and the projection receiver
 * ([CleanAaReceiver]), plus the one-shot restart once the dash geometry is learned.
 */
class AaProjection(
    private val context: Context,
    private val flags: HomeTestFlags,
    private val log: (String) -> Unit,
    private val state: SessionState,
    /** The per-session state shared with the other components. */
    private val session: ProjectionSessionContext,
    /** Current service liveness. */
    private val isRunning: () -> Boolean,
    private val bikeConnected: () -> Boolean,
    private val stopService: () -> Unit,
) : ProjectionComponent {
    companion object {
        /**
         * Flag contents are trimmed and parsed as an integer; missing or non-numeric text means no
         * flag override.
         */
        const val DPI_FLAG = "aa-dpi.flag"

        const val LOG_PHONE_TOUCH =
            "[AA] phone touch on: a touch screen is announced to Android Auto (no key focus on the dash this session)"
    }

    @Volatile
    var receiver: AaReceiverHandle? = null
        private set

    /** The video host; torn down after the receiver. */
    @Volatile
    var pipeline: VideoHostHandle? = null
        private set

    /** Exit policy kept across the sessions of this instance. */
    private val exitPolicy = ExitPolicy()

    /** Whether the one geometry restart has already been spent. */
    @Volatile
    private var geometryRestarted = false

    /** The geometry restart helper thread, created in [start] and shut down in [stop]. */
    @Volatile
    private var geometryExecutor: ExecutorService? = null

    /** Profile id of the geometry the running session was started with. */
    @Volatile
    private var startedProfileId: String? = null

    @Volatile
    private var dpiFlag: Int? = null
    @Volatile
    private var columnOn = false
    @Volatile
    private var layout: DashLayout = DashLayout.DEFAULT

    /** Serializes the dash-canvas geometry handling. */
    private val geometryLock = Any()

    /**
     * True only once the receiver has started, since it is assigned after rx.start() returns.
     */
    val started: Boolean
        get() = receiver != null

    override fun start() {
        // Restore what was remembered about the dashes.
        session.dashes.restoreRemembered(context, log)
        val column = DashOverlay.isEnabled(context)
        val dashSplit = DashOverlay.layout(context)
        session.phoneTouch = PhoneControlRules.announceTouch(
            AaControlPrefs.phoneTouch(context),
            // Navigate mode counts only when the handlebar mode can be read.
            try {
                HandlebarPrefs.mode(context) == HandlebarMode.NAVIGATE
            } catch (e: Exception) {
                false
            },
        )
        if (session.phoneTouch) log(LOG_PHONE_TOUCH)
        dpiFlag = flags.text(DPI_FLAG)?.trim()?.toIntOrNull()
        // These must be set before dpiOverrideFor runs, because it reads columnOn and layout.
        columnOn = column
        this.layout = dashSplit

        // Announce and encode derive from the same frame, captured once, so the stated
        // density always matches the pixels.
        val spec = ActiveDash.spec
        // The override is derived from the frame without one, then the final frame is built with
        // it.
        val dpiOverride = dpiOverrideFor(spec.frameFor(null))
        val targetFrame = spec.frameFor(dpiOverride)
        DashOverlay.startSession(context, log, targetFrame.dpi, column, dashSplit)
        dpiOverride?.let { log("[AA] announced density: $it dpi") }
        // Every session input is frozen from that one frame.
        session.freeze(configFor(targetFrame, dpiOverride))
        // onDashCanvas compares against this profile, so it must match the frozen config.
        startedProfileId = spec.description.id
        // The thread is a daemon, so a pending restart never keeps the process alive.
        geometryExecutor = Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "aa-geometry-restart").apply { isDaemon = true }
        }

        // Dash-canvas feedback: set before either host can report, cleared in [stop].
        session.link.onDashCanvas = { w: Int, h: Int -> onDashCanvas(w, h) }

        val pipeline = CleanVideoHostFactory.start(context, log, session)
            ?: run {
                stop()
                throw ProjectionAbort("the video host could not be set up")
            }
        this.pipeline = pipeline
        session.link.pipeline = pipeline
        session.link.bikeGone = false

        try {
            val rx = CleanAaReceiver.create(context, pipeline, log, session)
            rx.onSessionEnded = { userExit ->
                log("[AA] session ended (userExit=$userExit)")
                // A user-initiated exit goes to the exit policy.
                if (userExit) onAaExit()
            }
            rx.start()
            // Until this assignment, onDashCanvas ignores reports, since it requires a non-null
            // receiver.
            receiver = rx
        } catch (e: Exception) {
            // stop tears down the video host, the helper thread and the canvas callback before the
            // failure is rethrown.
            stop()
            throw e
        }
    }

    /** The density override for this session's canvas; the dash layout only counts with the
     *  column on. */
    private fun dpiOverrideFor(base: AaFrame): Int? {
        val store = DashStore.get(context)
        return DashGeometry.sessionDpiOverride(
            if (columnOn) layout else null,
            SessionPicture.fullWidthWindowHeight(base, panelToMatch()),
            dpiFlag,
            store.picture().densityWish(),
        )
    }

    /** The panel to match the session picture against; the simulate-dash flag stands in a
     *  fixed 800x386 panel. */
    private fun panelToMatch(): PanelMatch {
        if (flags.exists("simulate-dash.flag")) {
            val size = CanvasSize.ofOrNull(800, 386)
            // An invalid size falls back to the stored panel match.
            if (size != null) return PanelMatch.of(size)
        }
        return SessionPicture.panelToMatch(
            DashStore.get(context), ActiveDash.spec.description,
        )
    }

    private fun configFor(video: AaFrame, dpiOverride: Int?): AaSessionConfig {
        val panelToMatch = panelToMatch()
        return AaSessionConfig(
            video,
            dpiOverride,
            SessionPicture.contentMargins(
                video,
                panelToMatch,
                DashOverlay.reservesWidth,
                { DashLogWriter.log(it) },
                { DashOverlay.log(it) },
            ),
        )
    }

    /** The picture inputs of a session config, under the given profile. */
    private fun geometryOf(profileId: String?, config: AaSessionConfig): AaGeometry = AaGeometry(
        profileId,
        config.video.width,
        config.video.height,
        config.video.dpi,
        config.contentMargins.width,
        config.contentMargins.height,
    )

    private fun onDashCanvas(w: Int, h: Int) {
        synchronized(geometryLock) {
            // A null receiver means not started yet or already stopped; no geometry is acted on
            // then.
            if (state.stopped || !isRunning() || receiver == null) return
            val match = DashStore.get(context).dashMemory()
            // The intended picture follows the actual ACTIVE profile, not only its window metrics.
            val config = session.config
            val activeSpec = ActiveDash.spec
            // The next config is built as in start: override first, then the frame carrying it.
            val nextDpiOverride = dpiOverrideFor(activeSpec.frame)
            val nextConfig = configFor(
                activeSpec.frame.withDpi(nextDpiOverride),
                nextDpiOverride,
            )
            val profileId = activeSpec.description.id
            val decision = GeometryRestartPolicy.decide(
                w,
                h,
                geometryOf(startedProfileId, config),
                geometryOf(profileId, nextConfig),
                geometryRestarted,
                StoredDashIds.currentSignature(match.correctedSignature()),
            )
            log(decision.logLine)
            if (decision.action != GeometryRestartAction.RESTART) return
            // Never cleared in this class, so each instance restarts for geometry at most once,
            // across all its sessions.
            geometryRestarted = true
            // Recording the corrected signature lets the next decision see this geometry as
            // already learned.
            match.recordCorrectedSignature(
                geometryOf(profileId, nextConfig).signature,
            )
            // A stale pin must go with the geometry it pinned.
            session.dashes.clearFramePin()
            // A real density change updates the overlay window live too.
            if (nextConfig.video.dpi != config.video.dpi) {
                DashOverlay.startSession(
                    context, log, nextConfig.video.dpi, columnOn, layout,
                )
            }
            // Freezing comes before the reapply and the restart, so both use the new config; the
            // profile id follows it.
            session.freeze(nextConfig)
            startedProfileId = profileId
            // Reapply the frozen session config to the live video host.
            pipeline?.reapplySessionConfig()
            // Restart Android Auto on the geometry helper thread while it is still up.
            val restartTask = Runnable {
                // Liveness is checked again on the helper thread, since a stop can land after the
                // task is queued.
                try {
                    // Only for a service that is still alive.
                    if (state.stopped || !isRunning()) return@Runnable
                    // The receiver is read once so the null check and the call see the same
                    // instance.
                    val rx = receiver
                    if (rx == null || !rx.restartSession("dash geometry learned")) {
                        log("[AA] no Android Auto session yet — the next one starts with the learned geometry")
                    }
                } catch (e: Throwable) {
                    log("[AA] restarting Android Auto for the learned geometry failed: ${e.javaClass.simpleName}: ${e.message}")
                }
            }
            val executor = geometryExecutor
            try {
                // With no live helper the restart runs inline, on the calling thread and still
                // under geometryLock.
                if (executor == null || executor.isShutdown) {
                    restartTask.run()
                } else {
                    executor.execute(restartTask)
                }
            } catch (_: RejectedExecutionException) {
                // A stop can shut the helper down between the check and the handoff; the
                // restart is then dropped.
            }
        }
    }

    /** Ordered teardown; a failing part does not keep the rest from being torn down. */
    override fun stop() {
        // This is cleared first so no canvas report can start a restart during teardown.
        session.link.onDashCanvas = null
        // shutdownNow drops a queued restart and interrupts a running one.
        geometryExecutor?.shutdownNow()
        geometryExecutor = null
        // The receiver stops before the video host it feeds; each step swallows its own failure.
        try {
            receiver?.stop()
        } catch (_: Exception) {
        }
        receiver = null
        session.link.pipeline = null
        session.link.bikeGone = false
        try {
            pipeline?.stop()
        } catch (_: Exception) {
        }
        pipeline = null
        DashOverlay.stopSession()
    }

    /** Handles a user-initiated exit: reopen, or stop the service, as [ExitPolicy] decides. */
    private fun onAaExit() {
        // Exit decisions on the shared policy are serialized.
        val decision = synchronized(exitPolicy) {
            exitPolicy.onUserExit(
                SystemClock.elapsedRealtime(),
                bikeConnected(),
                session.link.bikeGone,
                state.stopped || !isRunning(),
            )
        }
        log(decision.logLine)
        if (decision.action == ExitAction.REOPEN) {
            receiver?.reopenAfterExit()
            return
        }
        // The flag is set before stopService so teardown can tell a user exit from other stops.
        state.userLeftAa = true
        stopService()
    }
}
