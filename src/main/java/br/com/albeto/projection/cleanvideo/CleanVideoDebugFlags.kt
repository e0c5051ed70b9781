package br.com.albeto.projection.cleanvideo

import android.graphics.Bitmap

import br.com.albeto.media.DashNowPlaying
import br.com.albeto.projection.HomeTestFlags
import br.com.albeto.projection.session.AaLink
import br.com.albeto.projection.video.CanvasCapture
import br.com.albeto.projection.video.DashOverlay
import br.com.albeto.projection.weather.DashWeather

import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

/**
 * Polls the home-testing flags while the projection runs and applies them to [DashOverlay] and
 * [CleanVideoHost]: demo values, card layout, rail card items, the whole coded frame view, `aa-keys.flag`,
 * the canvas dump and the simulated dash. [stop] restores the overlay defaults.
 */
class CleanVideoDebugFlags(
    private val filesDir: File,
    private val flags: HomeTestFlags,
    private val log: (String) -> Unit,
    private val link: AaLink,
    private val video: CleanVideoHost,
    private val settings: VideoHostSettings,
    private val navForce: AtomicReference<Boolean?>,
    private val nowMs: () -> Long,
) {
    private var timer: ScheduledExecutorService? = null
    private var last: DebugFlags? = null
    private val simulated = SimulatedDashRule()

    // When the pending canvas capture was asked for, or -1 when none is pending.
    @Volatile
    private var dumpAskedAtMs = -1L
    private var ticks = 0
    private var failureLogged = false

    fun start() {
        // Does nothing when flags are disabled or the timer is already running.
        if (!flags.enabled || timer != null) return
        val executor =
            Executors.newSingleThreadScheduledExecutor { r ->
                Thread(r, "clean-video-flags").apply { isDaemon = true }
            }
        // Fixed delay on a single thread: a slow tick pushes the next one back and never overlaps
        // it. That is why ticks, last and failureLogged are unsynchronized.
        executor.scheduleWithFixedDelay(::tick, TICK_MS, TICK_MS, TimeUnit.MILLISECONDS)
        timer = executor
    }

    fun stop() {
        // Any aa-keys thread already started is separate and runs on by itself.
        timer?.shutdownNow()
        timer = null
        DashOverlay.demo = false
        DashOverlay.railCardItemsOverride = null
        // Null means the card layout follows the ride again.
        navForce.set(null)
    }

    private fun tick() {
        try {
            // The demo checks run every tick. The full flag read runs on ticks 0, 10, 20… which is
            // every 10 s.
            DashNowPlaying.checkDemoFlag(flags, log)
            DashWeather.checkDemoFlag(flags, log)
            if (ticks++ % FLAGS_EVERY_TICKS == 0) apply(DebugFlags.read(flags))
        } catch (e: Exception) {
            // Only the first failure is logged, not one a second.
            if (!failureLogged) {
                failureLogged = true
                log("[VIDEO] home-testing flags could not be read: ${e.javaClass.simpleName}")
            }
        }
    }

    private fun apply(f: DebugFlags) {
        // Null before the first read, so missing earlier values compare as false or null and an
        // all-off first read changes nothing.
        val before = last
        last = f
        if (f.demoValues != (before?.demoValues ?: false)) {
            DashOverlay.demo = f.demoValues
            log("[OVERLAY] demo values ${if (f.demoValues) "ON" else "off"}")
        }
        if (f.navLayout != before?.navLayout) {
            navForce.set(f.navLayout)
            val what =
                when (f.navLayout) {
                    false -> "column forced"
                    true -> "split cards forced"
                    null -> "follows the ride"
                }
            log("[OVERLAY] card layout: $what")
        }
        // Set on every read, not only on change, so it always tracks the current flags.
        DashOverlay.railCardItemsOverride = f.railCard
        // Whole-frame diagnostic: show the whole coded frame on the canvas.
        if (f.wholeFrame != (before?.wholeFrame ?: false)) {
            video.showWholeCodedFrame(f.wholeFrame)
            log("[COMPOSITOR] whole coded frame ${if (f.wholeFrame) "ON" else "off"}")
        }
        pressKeys()
        // Ask for a canvas capture, and ask again if the last one got no answer within DUMP_ANSWER_WAIT_MS.
        val now = nowMs()
        // Asked at 100 s with no answer: the read at 110 s waits, and the read at 120 s asks
        // again.
        if (f.dump && (dumpAskedAtMs < 0 || now - dumpAskedAtMs >= DUMP_ANSWER_WAIT_MS)) {
            // Set before asking, so a callback that clears it during the request is not
            // overwritten afterwards.
            dumpAskedAtMs = now
            video.requestCanvasCapture { capture -> saveDump(capture) }
        }
        // Without a bike, simulate-dash.flag configures the canvas from the dash profile.
        if (simulated.due(f.simulateDash, video.hasBikeCanvas(), link.sessionLive && link.decoding, now)) {
            log("[VIDEO] simulate-dash.flag: no bike, configuring the 800x386 canvas")
            video.configureStream(SimulatedDashRule.settings(settings.dash()))
        }
    }

    /**
     * Saves a canvas capture to `overlay-dump.png` and takes `overlay-dump.flag`. With no capture yet,
     * the flag stays and the loop asks again.
     */
    private fun saveDump(capture: CanvasCapture?) {
        try {
            // The flag is kept and the finally clears the pending mark, so the next flag read asks
            // again.
            if (capture == null) {
                log("[OVERLAY] overlay-dump.flag: nothing on the canvas yet, trying again")
                return
            }
            try {
                val bitmap =
                    Bitmap.createBitmap(
                        capture.pixels,
                        capture.w,
                        capture.h,
                        Bitmap.Config.ARGB_8888
                    )
                try {
                    File(filesDir, "overlay-dump.png").outputStream().use { out ->
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
                    }
                } finally {
                    // In finally so the pixel memory is freed even when writing fails.
                    bitmap.recycle()
                }
                // Deleted only after a successful save; on failure the flag stays for another
                // attempt.
                flags.delete("overlay-dump.flag") // taken: the next dump is a new request
                log("[OVERLAY] canvas saved to overlay-dump.png (${capture.w}x${capture.h})")
            } catch (e: Exception) {
                log("[OVERLAY] canvas could not be saved: ${e.javaClass.simpleName}")
            }
        } finally {
            // Always clear, so the next pass can ask for a new capture.
            dumpAskedAtMs = -1L
        }
    }

    /**
     * Presses the keys listed in `aa-keys.flag` one at a time, [AaKeysFlag.STEP_MS] apart, through the
     * Android Auto session's sinks.
     */
    private fun pressKeys() {
        val taken = flags.take(AaKeysFlag.FILE) ?: return
        val keys = AaKeysFlag.parse(taken.first)
        // Own daemon thread, so the 700 ms pauses never hold up the flag tick.
        Thread({
            for (step in keys) {
                // Read per step: the session may come and go while the sequence runs.
                val s = link.sinks
                // A key wins over a scroll; a step with neither only gets logged.
                if (step.key != null) {
                    s?.key?.invoke(step.key)
                } else if (step.scroll != 0) {
                    s?.scroll?.invoke(step.scroll)
                }
                log("[OVERLAY] aa-keys: ${step.token}${if (s == null) " (no Android Auto session)" else ""}")
                try {
                    Thread.sleep(AaKeysFlag.STEP_MS)
                } catch (_: InterruptedException) {
                    // An interrupt drops the remaining steps.
                    break
                }
            }
        }, "aa-keys").apply { isDaemon = true }.start()
    }

    private companion object {
        const val TICK_MS = 1_000L
        const val FLAGS_EVERY_TICKS = 10
        const val DUMP_ANSWER_WAIT_MS = 15_000L
    }
}
