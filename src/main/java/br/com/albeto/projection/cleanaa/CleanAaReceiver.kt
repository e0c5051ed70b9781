package br.com.albeto.projection.cleanaa

import android.content.Context
import android.os.SystemClock
import br.com.albeto.projection.R
import br.com.albeto.projection.cleanhost.AppHost
import br.com.albeto.projection.cleanvideo.CleanVideoHost
import br.com.albeto.projection.dash.ActiveDash
import br.com.albeto.projection.session.AaAudioTap
import br.com.albeto.projection.session.AaReceiverHandle
import br.com.albeto.projection.session.ProjectionSessionContext
import br.com.albeto.projection.video.DashOverlay
import br.com.albeto.projection.video.NightPrefs
import com.albeto.aareceiver.TlsConfig
import com.albeto.aareceiver.tls.TlsIdentity
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * Android Auto receiver on the clean host: wraps a [CleanAaRunner], keeps its day/night
 * mode in step on a background schedule and releases the microphone when stopped.
 */
class CleanAaReceiver private constructor(
    private val runner: CleanAaRunner,
    private val log: (String) -> Unit,
    private val isNight: () -> Boolean,
    private val afterStop: () -> Unit = {},
) : AaReceiverHandle {
    private var nightCheck: ScheduledExecutorService? = null

    override fun start() {
        runner.start()
        // Daemon thread, so the night schedule never keeps the process alive.
        val scheduler = Executors.newSingleThreadScheduledExecutor { task ->
            Thread(task, "aa-clean-night").apply { isDaemon = true }
        }
        // The first check runs at once; each later one starts NIGHT_CHECK_SECONDS after the
        // previous one ends.
        scheduler.scheduleWithFixedDelay({ checkNight() }, 0, NIGHT_CHECK_SECONDS, TimeUnit.SECONDS)
        nightCheck = scheduler
    }

    override fun stop() {
        // Stop scheduling night checks before the runner stops; a check already running may still
        // complete.
        nightCheck?.shutdownNow()
        nightCheck = null
        // Stop the runner on its own daemon thread and wait for it only up to STOP_WAIT_MS;
        // the microphone is released afterwards either way.
        val worker = Thread({ runner.stop() }, "aa-clean-stop").apply { isDaemon = true }
        worker.start()
        try {
            worker.join(STOP_WAIT_MS)
        } catch (_: InterruptedException) {
            // Restore the interrupt flag for the caller; the microphone is still released below.
            Thread.currentThread().interrupt()
        }
        try {
            // A failing release is logged rather than thrown, so stop always returns normally.
            afterStop()
        } catch (e: Exception) {
            log("[AA] releasing the microphone failed: ${e.javaClass.simpleName}")
        }
    }

    override fun restartSession(reason: String): Boolean = runner.restartSession(reason)

    override fun reopenAfterExit() = runner.reopenAfterExit()

    override fun msWithoutAaFrame(): Long = runner.msWithoutAaFrame()

    override fun msWithoutAaInput(): Long = runner.msWithoutAaInput()

    override var onSessionEnded: ((Boolean) -> Unit)?
        get() = runner.onSessionEnded
        set(value) {
            runner.onSessionEnded = value
        }

    private fun checkNight() {
        // An exception escaping a scheduleWithFixedDelay task cancels every later run, so failures
        // are logged here to keep the checks going.
        try {
            val night = isNight()
            runner.night(night)
            // Keep the map overlay's colours in step with the receiver's day/night mode.
            DashOverlay.nightMap = night
        } catch (e: Exception) {
            log("[AA] day/night check failed: ${e.javaClass.simpleName}")
        }
    }

    companion object {
        /** Channel name the receiver's audio is offered on at the host's audio tap. */
        private const val AUDIO_TAP_CHANNEL = "system"

        /** How long [stop] waits for the runner to stop before releasing the microphone anyway. */
        private const val STOP_WAIT_MS = 6_000L

        private const val NIGHT_CHECK_SECONDS = 60L

        fun create(
            context: Context,
            video: CleanVideoHost,
            log: (String) -> Unit,
            session: ProjectionSessionContext,
        ): AaReceiverHandle {
            // The lambdas below outlive the caller, so they hold the application context rather
            // than the given one.
            val appContext = context.applicationContext
            val tls = TlsConfig(identity = loadIdentity(appContext))
            val isNight = { NightPrefs.isNightNow(appContext) }
            // Announce a touch screen when the dash has one or the phone offers touch, and
            // record on the link which of the two was announced.
            val announce = {
                val touchScreen = ActiveDash.spec.touchScreen || session.phoneTouch
                session.link.touchAnnounced = touchScreen
                CleanAaAnnouncement.receiverConfig(session.config, AaIdentity.SK_RIDER, touchScreen, isNight(), tls)
            }
            // Run once up front so session.link.touchAnnounced is set before the runner exists;
            // the returned configuration is discarded.
            announce()
            // The feed and microphone callbacks capture runner before it is built; a callback
            // fired before the assignment below would throw UninitializedPropertyAccessException.
            lateinit var runner: CleanAaRunner
            // Monotonic clock, counting through deep sleep, shared by the video feed and the runner.
            val uptime = { SystemClock.elapsedRealtime() }
            val feed = HostVideoFeed.on(video, uptime) { runner.onPictures(it) }
            // Returns false while the runner has no live receiver, so microphone audio is dropped then.
            val microphone = AppHost.microphone(appContext, log) { pts, pcm, offset, length ->
                runner.liveReceiver?.sendMicrophoneAudio(pts, pcm, offset, length) ?: false
            }
            runner = CleanAaRunner(
                log = log,
                events = LinkSessionEvents(session.link) {
                    session.config.contentMargins.let { it.width to it.height }
                },
                video = feed,
                buildConfig = announce,
                microphone = microphone,
                nowMs = uptime,
                // Forward the receiver's audio to the host's audio tap.
                onAudio = { pcm, rate, channels ->
                    AaAudioTap.offer(AUDIO_TAP_CHANNEL, pcm, 0, pcm.size, rate, channels)
                },
            )
            return CleanAaReceiver(runner, log, isNight, afterStop = { microphone.release() })
        }

        /**
         * Loads the TLS identity from the certificate and private key bundled as raw resources.
         */
        private fun loadIdentity(context: Context): TlsIdentity = try {
            val resources = context.resources
            val certPem = resources.openRawResource(R.raw.aa_cert)
                .use { it.readBytes().toString(Charsets.US_ASCII) }
            val keyPem = resources.openRawResource(R.raw.aa_privkey)
                .use { it.readBytes().toString(Charsets.US_ASCII) }
            TlsIdentity.fromPem(certPem, keyPem)
        } catch (e: Exception) {
            // A missing resource or unreadable PEM makes create fail; the message names only the
            // exception class.
            throw IllegalStateException(
                "the Android Auto certificate could not be loaded (${e.javaClass.simpleName})",
            )
        }
    }
}
