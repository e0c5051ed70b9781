/*
 * Builds one projection session from a fixed list of components in onCreate, lets a service shell
 * turn start and stop intents into session starts and stops, and tears everything down in
 * onDestroy. One SessionState and one ProjectionSessionContext are handed to most components, so
 * the components share the stopped flag and the session link. The shell must exist before
 * onStartCommand or onDestroy run, because both go through createdShell. The companion object
 * holds the process-wide running flag and its listener, the intents that start and stop the
 * service, and the active instance that proberStreaming reads.
 */
package br.com.albeto.projection

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock

import br.com.albeto.autoconnect.AutoConnect
import br.com.albeto.connection.BikeGoneDeadline
import br.com.albeto.handlebar.HandlebarPrefs
import br.com.albeto.projection.aacontrol.AaControlPrefs
import br.com.albeto.projection.aacontrol.MapReturn
import br.com.albeto.projection.cleanhost.AppHost
import br.com.albeto.projection.cleanhost.CleanBikeNetwork
import br.com.albeto.projection.cleanhost.CleanServiceShell
import br.com.albeto.projection.dash.ActiveDash
import br.com.albeto.projection.dash.StoredDashSelection
import br.com.albeto.projection.session.AaProjection
import br.com.albeto.projection.session.BikeGoneWatch
import br.com.albeto.projection.session.BikeWifiNetwork
import br.com.albeto.projection.session.DashConnection
import br.com.albeto.projection.session.HandlebarButtons
import br.com.albeto.projection.session.OfficialAppCloser
import br.com.albeto.projection.session.ProjectionSession
import br.com.albeto.projection.session.ProjectionSessionContext
import br.com.albeto.projection.session.ProjectionSessions
import br.com.albeto.projection.session.RecoveryWatchdog
import br.com.albeto.projection.session.RideRecordingLink
import br.com.albeto.projection.session.SessionLog
import br.com.albeto.projection.session.SessionState
import br.com.albeto.projection.sim.RideSimulator

import kotlin.jvm.JvmStatic
import kotlin.math.min

// Foreground service that runs an Android Auto projection session built from the clean-host
// components.
class AndroidAutoService : Service() {
    /**
     * The lambdas defer reading filesDir until the log first needs it, since the context is not
     * attached while fields initialise. They also read the companion onLog on each call, so a
     * listener set later is still used.
     */
    private val sessionLog = SessionLog({ filesDir }) { onLog }
    private val log: (String) -> Unit = sessionLog.log
    // Main-thread handler shared by the bike-gone watch and the ride simulator.
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Shared by the dash connection, the bike-gone watch, the projection, the Wi-Fi join, the
     * handlebar buttons and the recovery watchdog, and read by AppHost through its stopped lambda.
     */
    private val state = SessionState()
    private val sessionContext = ProjectionSessionContext(StoredDashSelection, log)

    private lateinit var projection: AaProjection

    private lateinit var bikeNetwork: CleanBikeNetwork
    /**
     * Nullable and read with safe calls because AppHost may ask about the microphone before the
     * shell is assigned below. createdShell throws IllegalStateException when it is still null.
     */
    @Volatile private var shell: CleanServiceShell? = null
    private fun createdShell(): CleanServiceShell =
        checkNotNull(shell)

    private lateinit var dash: DashConnection
    private lateinit var rideRecording: RideRecordingLink
    private lateinit var session: ProjectionSession
    private lateinit var bikeGoneWatch: BikeGoneWatch

    override fun onCreate() {
        super.onCreate()
        ProjectionSessions.begin(sessionContext)
        val context: Context = applicationContext
        // Reads the companion running flag on every call rather than capturing its current value.
        val isRunning = { running }
        val stopSelf = { stopSelf() }
        // Until the shell is assigned on the next statement, the microphone lambda answers false.
        bikeNetwork = AppHost.begin(
            context,
            log,
            { state.stopped },
            { allowMicrophoneNow() },
        )

        // The shell's onCreate runs as soon as it is built. The session itself is only started
        // later, through the startSession callback.
        shell = CleanServiceShell(
            service = this,
            log = log,
            initialStateText = BikeGoneDeadline.notificationText(gone = false),
            startSession = { startSession() },
            stopSession = { stopSession() },
            onRunningChanged = ::publishRunning,
            onAlreadyRunning = { startRideRecordingIfProjecting() },
        ).also(CleanServiceShell::onCreate)

        dash = DashConnection(context, log, state, sessionContext)

        // The lambda reads the dash field when it is called, so it reflects the connection at that
        // moment.
        val isDashConnected = { dash.isConnected }
        // Stops the service once the bike has been gone for too long; the bike Wi-Fi search
        // results below feed it.
        bikeGoneWatch = BikeGoneWatch(
            log = log,
            main = mainHandler,
            state = state,
            link = sessionContext.link,
            bikeConnected = isDashConnected,
            onGoneChanged = { showBikeGoneState() },
            stopService = stopSelf,
        )
        rideRecording = RideRecordingLink(context, log)

        projection = AaProjection(
            context = context,
            flags = HomeTestFlags.current,
            log = log,
            state = state,
            session = sessionContext,
            isRunning = isRunning,
            bikeConnected = isDashConnected,
            stopService = stopSelf,
        )

        session = ProjectionSession(
            components = listOf(
                // Closes the active dash's official apps.
                OfficialAppCloser(context, log) { officialApps() },
                projection,
                // Joins the bike Wi-Fi; its search results also feed the bike-gone watch.
                BikeWifiNetwork(
                    context,
                    log,
                    state,
                    dash,
                    bikeNetwork,
                    { available -> bikeGoneWatch.onBikeWifiSearchResult(available) },
                    { AutoConnect.autoStartedBikeName(context) },
                ),
                RideSimulator(context, log, mainHandler),
                HandlebarButtons(
                    context,
                    log,
                    state,
                    { running },
                    { HandlebarPrefs.mode(context) },
                    sessionContext.link,
                ),
                MapReturn(
                    log,
                    sessionContext.link,
                    { AaControlPrefs.mapReturn(context) },
                    { SystemClock.elapsedRealtime() },
                    {
                    // Returns the time since the most recent AA frame or input, whichever is
                    // newer. For example, 3000 ms without a frame and 500 ms without input gives
                    // 500. With no receiver the value is Long.MAX_VALUE.
                    projection.receiver
                        ?.let { min(it.msWithoutAaFrame(), it.msWithoutAaInput()) }
                        ?: Long.MAX_VALUE
                    },
                ),
                bikeGoneWatch,
                RecoveryWatchdog(
                    HomeTestFlags.current,
                    log,
                    state,
                    { running },
                    projection,
                    dash,
                    sessionContext.link,
                    bikeNetwork,
                    { BikeWifiNetwork.connectedWifi(context) },
                ),
            ),
            onStartFailed = { error ->
                log("[AA] failed to start the receiver: $error")
                stopSelf()
            },
            onAborted = stopSelf,
            onStopFailed = { component, error ->
                log("[AA] stopping ${component.javaClass.simpleName} failed: $error")
            },
        )
    }

    /**
     * The instance is recorded as active on every start command before the shell handles it.
     * stopFromApp is true only when the extra is present and set to true.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        active = this
        return createdShell().onStartCommand(
            intent,
            flags,
            ACTION_STOP,
            stopFromApp = intent?.getBooleanExtra(EXTRA_FROM_APP, false) == true,
        )
    }

    /**
     * The running flag is published as false first. The active reference is cleared only when it
     * still points at this instance, and the state is marked stopped before the shell and the host
     * are torn down. The final log line is written before the session log shuts down.
     */
    override fun onDestroy() {
        publishRunning(false)
        if (active === this) active = null
        state.markStopped()
        createdShell().onDestroy()
        rideRecording.stop()
        ProjectionSessions.end(sessionContext)
        AppHost.end(bikeNetwork)
        AutoConnect.projectionEnded()
        log("[AA] foreground service stopped")
        sessionLog.shutdown()
        super.onDestroy()
    }

    private fun startSession() {
        session.start()
        // Ride recording is started after session.start returns, and only if the projection
        // reports that it has started.
        startRideRecordingIfProjecting()
    }

    // Ride recording only starts once the projection has started.
    private fun startRideRecordingIfProjecting() {
        if (projection.started) rideRecording.start()
    }

    private fun stopSession() {
        // The state is marked stopped before the components are stopped, so anything reading
        // state.stopped already sees true while they stop.
        state.markStopped()
        session.stop()
    }

    private fun allowMicrophoneNow(): Boolean = shell?.allowMicrophoneNow() ?: false

    private fun showBikeGoneState() {
        shell?.setStateText(BikeGoneDeadline.notificationText(bikeGoneWatch.gone))
    }

    private fun isStreaming(): Boolean = dash.isStreaming

    companion object {
        // Listeners may be set and invoked from any thread.
        @Volatile var onLog: ((String) -> Unit)? = null
        @Volatile var onRunningChanged: ((Boolean) -> Unit)? = null
        const val ACTION_START = "br.com.albeto.projection.action.START"
        const val ACTION_STOP = "br.com.albeto.projection.action.STOP"
        private const val EXTRA_FROM_APP = "br.com.albeto.projection.extra.FROM_APP"

        // The running instance, used to answer the prober.
        @Volatile private var active: AndroidAutoService? = null

        // Whether the running instance's dash is streaming; false when none is running.
        val proberStreaming: Boolean get() = try {
            // Any exception while reading the dash state counts as not streaming.
            active?.isStreaming() == true
        } catch (_: Exception) {
            false
        }

        // Only published when the running state actually changes.
        @Volatile var running = false
            private set

        /**
         * Repeated values are ignored: publishing false while running is already false does
         * nothing. Exceptions thrown by the listener are swallowed, so they never reach the
         * lifecycle method that published the change.
         */
        private fun publishRunning(value: Boolean) {
            if (running == value) return
            running = value
            try {
                onRunningChanged?.invoke(value)
            } catch (_: Exception) {
            }
        }

        // The active dash's official app packages.
        @JvmStatic
        fun officialApps(): List<String> = ActiveDash.spec.description.officialAppPackages

        @JvmStatic
        fun start(context: Context) {
            // Android requires a service started this way to call startForeground shortly after it
            // starts.
            context.startForegroundService(
                Intent(context, AndroidAutoService::class.java).setAction(ACTION_START),
            )
        }

        @JvmStatic
        fun stop(context: Context) {
            try {
                // The from-app flag marks this stop as requested by the app.
                context.startService(
                    Intent(context, AndroidAutoService::class.java)
                        .setAction(ACTION_STOP)
                        .putExtra(EXTRA_FROM_APP, true),
                )
            } catch (e: Exception) {
                // The service may not be running; leave the reason in the log.
                DashLogWriter.log("[AA] stop: service was not running ($e)")
            }
        }
    }

    /**
     * Binding is not supported; the service is only driven by start intents.
     */
    override fun onBind(intent: Intent?): IBinder? = null
}
