/*
 * Builds one compositor host from the car's video size, content margins and user settings, and
 * serves it to the session both as the host handle and as the source of encoded video. Encoded
 * units reach the car straight from the host's encoded output, or, while a recording dump is
 * active, through takeForDump. That method gives every unit to the dump and keeps the newest in
 * taken, so the car still gets them in order. dumpLock guards taken, dumpAsked and the
 * encoded-output calls that reset the stream. The host listener wakes the frame waiter and filters
 * events before they are logged.
 */
package br.com.albeto.projection.cleanvideo

import android.view.Surface

import br.com.albeto.projection.session.EncodedVideoDump
import br.com.albeto.projection.session.ProjectionSessionContext
import br.com.albeto.projection.session.VideoHostHandle
import br.com.albeto.projection.video.CanvasCapture

import com.albeto.videohost.AttachCause
import com.albeto.videohost.OverlayPlugin
import com.albeto.videohost.QueueOverflowPolicy
import com.albeto.videohost.StreamSettings
import com.albeto.videohost.VideoHost
import com.albeto.videohost.VideoHostConfig
import com.albeto.videohost.VideoHostEvent
import com.albeto.videohost.VideoHostListener
import com.albeto.videohost.VideoInput

/** The one bike-video pipeline: host compositor plus the car feed. */
class CleanVideoHost(
    private val log: (String) -> Unit,
    private val session: ProjectionSessionContext,
    private val settings: VideoHostSettings,
    overlay: OverlayPlugin,
    private val nowMs: () -> Long,
    private val startDump: () -> EncodedVideoDump? = { null },
    hostFactory: (VideoHostConfig, VideoHostListener) -> HostParts,
) : VideoHostHandle, CleanEncodedVideo {

    // pollFrame waits here with nextUnit as the source; onAccessUnitAvailable signals it and
    // stop() closes it.
    private val frames = FrameWaiter { nextUnit() }
    // Rate-limits EncodedQueueOverflow log lines, timed with nowMs().
    private val overflowLines = QuietRepeat(OVERFLOW_LINE_EVERY_MS)
    private val dumpLock = Any()
    // Units already given to the dump but not yet to the car, oldest first; guarded by dumpLock
    // and bounded by TAKEN_CAPACITY.
    private val taken = ArrayDeque<ByteArray>()
    private val initial: VideoHostConfig
    private val parts: HostParts

    // Set once the dump starts; cleared when it is over and nothing is held for the car.
    @Volatile private var dump: EncodedVideoDump? = null
    // Checked and set under dumpLock so startDump is asked at most once, however often
    // configureStream runs.
    private var dumpAsked = false
    // Bike stream width to height from the last configureStream; while null, applyColumn does
    // nothing and returns 0.
    @Volatile private var canvas: Pair<Int, Int>? = null
    // True while onBikeDataStart() resets the stream.
    @Volatile private var reattaching = false

    // Called by the listener on each decoded picture, with its exceptions swallowed there; stop()
    // clears it.
    @Volatile
    var onPictureDecoded: (() -> Unit)? = null

    // Run first in stop(), with its exceptions swallowed; the factory points it at the debug
    // flags' stop.
    @Volatile
    var onStopping: (() -> Unit)? = null

    // The UI window is derived from the car frame size and the content-margin insets;
    // reapplySessionConfig repeats the same derivation.
    init {
        val car = session.aaVideo
        val insets = session.config.contentMargins
        val window = CleanVideoSettings.uiWindow(
            car.width, car.height, insets.width, insets.height)
        // motorcycleGone is a lambda, so the host reads the link's current state on each call
        // rather than a value fixed here.
        initial = VideoHostConfig(
            codedFrameWidth = car.width,
            codedFrameHeight = car.height,
            uiWindowWidth = window.width,
            uiWindowHeight = window.height,
            fitMode = CleanVideoSettings.fitMode(settings.fit()),
            frameCap = settings.frameCap(),
            qualityFactor = settings.qualityFactor(),
            margins = CleanVideoSettings.screenMargins(settings.screenMargins()),
            overlay = overlay,
            motorcycleGone = { session.link.bikeGone },
            queueOverflowPolicy = QueueOverflowPolicy.DROP_OLDEST,
        )
        // The host and its input-surface supplier come from the injected factory; every later host
        // call goes through parts.
        parts = hostFactory(initial, Listener())
    }

    private val host: VideoHost get() = parts.host

    val videoInput: VideoInput get() = host.videoInput

    // A refused start returns false without logging; the started line reports the initial config,
    // with no frame cap shown as 0.
    fun start(): Boolean {
        if (!host.start()) return false
        log(CleanVideoLog.started(
            initial.codedFrameWidth, initial.codedFrameHeight,
            initial.uiWindowWidth, initial.uiWindowHeight,
            initial.fitMode.name.lowercase(), initial.frameCap ?: 0, initial.qualityFactor))
        return true
    }

    /** Whole coded frame on the canvas instead of the UI window. */
    fun showWholeCodedFrame(enabled: Boolean) = host.setSampleWholeCodedFrame(enabled)

    override fun decoderInputSurface(): Surface? = parts.inputSurface()

    // Goes through configureStream so the canvas, side column and dump are set up along with the
    // stream.
    override fun configureBikeCanvas(w: Int, h: Int) {
        configureStream(CleanVideoSettings.streamSettings(w, h, settings.dash()))
    }

    override fun hasBikeCanvas(): Boolean = host.health().canvasKnown

    // Resets the encoded stream, clearing held units, then asks for a key frame so the new stream
    // can be decoded from its start.
    override fun onBikeDataStart() {
        // The reset's LinkStopped stays off the log.
        reattaching = true
        try {
            stopStream()
        } finally {
            // In finally so a throwing stopStream still leaves later LinkStopped events logged.
            reattaching = false
        }
        requestStreamKeyFrame()
    }

    override fun pollFrame(timeoutMs: Long): ByteArray? = frames.poll(timeoutMs)

    override fun requestKeyframe(reason: String) = host.requestKeyFrameNow()

    // Refuses while the host is stopped or the canvas size is unknown.
    override fun recreateEncoder(cause: String): Boolean {
        if (!host.isRunning || !host.health().canvasKnown) return false
        host.recreateEncoder(cause)
        return true
    }

    override fun msEncoderSilent(): Long = host.health().encoderSilenceMs

    // Re-derives the coded size and UI window like init when the car's video or margins change;
    // the other initial settings are left as they are.
    override fun reapplySessionConfig() {
        val car = session.aaVideo
        val insets = session.config.contentMargins
        val window = CleanVideoSettings.uiWindow(
            car.width, car.height, insets.width, insets.height)
        host.setCodedFrameSize(car.width, car.height)
        host.setUiWindow(window.width, window.height)
        log("[VIDEO] Android Auto now ${car.width}x${car.height}, window ${window.width}x${window.height}")
    }

    /** Screen margins changed; re-applies them and the side column. */
    override fun refreshScreenMargins() {
        host.setScreenMargins(CleanVideoSettings.screenMargins(settings.screenMargins()))
        applyColumn()
    }

    // The callback gets null when the host is not running or returns no capture; otherwise the
    // host's fields are rewrapped in CanvasCapture.
    override fun requestCanvasCapture(cb: (CanvasCapture?) -> Unit) {
        if (!host.isRunning) {
            cb(null)
            return
        }
        host.requestCapture { captured ->
            cb(captured?.let {
                CanvasCapture(it.argb, it.width, it.height, it.sideColumnWidth)
            })
        }
    }

    override fun mapBikeTouchToSource(cx: Int, cy: Int): Pair<Int, Int>? =
        host.mapCanvasPointToPicture(cx, cy)?.let { it.x to it.y }

    // Teardown order: callbacks first, then the waiter, then the host, then the held units and the
    // dump.
    override fun stop() {
        try {
            onStopping?.invoke()
        } catch (e: Exception) {
        }
        onStopping = null
        onPictureDecoded = null
        frames.close()
        host.stop()
        // As the host empties its queue on stop, units held for the car die with the stream.
        synchronized(dumpLock) { taken.clear() }
        // dump is not cleared and dumpAsked stays true, so no new dump starts after stop.
        dump?.close()
    }

    // Stores the canvas before applyColumn reads it, and starts the dump before the host's output
    // is configured, so dump is set when units arrive.
    override fun configureStream(settings: StreamSettings) {
        canvas = settings.width to settings.height
        val columnPx = applyColumn()
        log(CleanVideoLog.canvas(
            settings.canvasWidth, settings.canvasHeight,
            settings.width, settings.height, settings.frameRate,
            settings.bitrateBps / 1000, columnPx))
        startDumpOnce()
        host.encodedOutput.configure(settings)
    }

    // Under dumpLock so the request does not interleave with takeForDump draining the output or
    // with stopStream.
    override fun requestStreamKeyFrame() {
        synchronized(dumpLock) { host.encodedOutput.requestKeyFrame() }
    }

    override fun pollStream(): ByteArray? = nextUnit()

    // Stopping and clearing under one lock keeps nextUnit from handing the car a held unit from
    // the old stream.
    override fun stopStream() {
        synchronized(dumpLock) {
            host.encodedOutput.stop()
            taken.clear()
        }
    }

    // The flag is set in the lock but startDump runs outside it; a throwing startDump leaves dump
    // null for good.
    private fun startDumpOnce() {
        synchronized(dumpLock) {
            if (dumpAsked) return // stop() owns the close
            dumpAsked = true
        }
        dump = try {
            startDump()
        } catch (e: Exception) {
            null
        }
    }

    /** The next frame for the car, from either feed. */
    private fun nextUnit(): ByteArray? {
        // With no dump the car polls the host directly and taken is never touched.
        if (dump == null) return host.encodedOutput.poll()
        synchronized(dumpLock) {
            // Draining first means each unit the car gets has already gone to the dump, and taken
            // keeps the host's order.
            takeForDump()
            // Held units go first; the host is polled directly only when nothing is held, as after
            // the dump stops taking.
            val unit = taken.removeFirstOrNull() ?: host.encodedOutput.poll()
            val current = dump
            // Dropped only once inactive with nothing held. Example: an inactive dump with 2 held
            // units; the next call returns one, the following returns the other and clears dump.
            if (taken.isEmpty() && (current == null || !current.active)) dump = null
            return unit
        }
    }

    /**
     * Take what the host has into the recording, in the car's order, until
     * the recording wants no more of it.
     * Also runs from onAccessUnitAvailable().
     */
    private fun takeForDump() {
        // dump is read once before locking; synchronized is reentrant, so nextUnit can call this
        // while holding dumpLock.
        val current = dump ?: return
        synchronized(dumpLock) {
            // A dead dump stops taking.
            while (current.active) {
                val unit = host.encodedOutput.poll() ?: break
                current.offer(unit)
                // Hold at most TAKEN_CAPACITY units for the car.
                if (taken.size >= TAKEN_CAPACITY) taken.removeFirst()
                taken.addLast(unit)
            }
        }
    }

    // A null usable area counts as 0x0; returns the column width in pixels it set, which
    // configureStream logs.
    private fun applyColumn(): Int {
        val (w, h) = canvas ?: return 0
        val display = host.usableArea(w, h)
        val columnPx = CleanVideoSettings.sideColumnWidth(
            settings.columnReservesWidth(), display?.width ?: 0, display?.height ?: 0)
        host.setSideColumnWidth(columnPx)
        return columnPx
    }

    /** Host events. */
    private inner class Listener : VideoHostListener {
        override fun onPictureDecoded() {
            try {
                this@CleanVideoHost.onPictureDecoded?.invoke()
            } catch (e: Exception) {
            }
        }

        /**
         * Drains into the dump before waking the waiter, so a woken poll finds the held units.
         */
        override fun onAccessUnitAvailable() {
            takeForDump()
            frames.signal()
        }

        override fun onEvent(event: VideoHostEvent) {
            // A link-requested attach drops the units held for the car.
            if (event is VideoHostEvent.StreamAttached
                && event.cause == AttachCause.LINK_REQUEST && dump != null) {
                synchronized(dumpLock) { taken.clear() }
            }
            // Overflow lines at most once per OVERFLOW_LINE_EVERY_MS.
            if (event is VideoHostEvent.EncodedQueueOverflow && !overflowLines.due(nowMs())) return
            // Stops from our own reset stay off the log.
            if (event == VideoHostEvent.LinkStopped && reattaching) return
            // Events for which CleanVideoLog.line gives null are not logged.
            CleanVideoLog.line(event)?.let(log)
        }
    }

    companion object {
        // Overflow is logged at most once a minute.
        const val OVERFLOW_LINE_EVERY_MS = 60_000L
        /** Units held for the car while a dump takes them. */
        const val TAKEN_CAPACITY = 8
    }
}
