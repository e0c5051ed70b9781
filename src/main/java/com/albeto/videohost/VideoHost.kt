package com.albeto.videohost

import com.albeto.videohost.engine.Compositor
import com.albeto.videohost.engine.DecoderStage
import com.albeto.videohost.engine.EncoderStage
import com.albeto.videohost.engine.Layout
import com.albeto.videohost.engine.TaskRunner
import com.albeto.videohost.engine.VideoPlatform
import com.albeto.videohost.engine.nowMs
import com.albeto.videohost.logic.Geometry
import com.albeto.videohost.logic.ReportThrottle
import kotlin.math.max

/**
 * The orchestrator. Owns the three modules (when started): it creates them, wires their
 * collaborators, relays events to [listener], and forwards the host methods.
 *
 * Threading: external calls are callable from any thread. Lifecycle mutations are serialized
 * under [lifecycleLock]. Settings live behind [settingsLock]; mutations are stored under the lock
 * and then forwarded to the [live] modules.
 *
 * Some calls on a stopped host are ignored and reported through a throttled
 * [VideoHostEvent.CallIgnored] event; others are silently dropped or return null.
 */
class VideoHost(
    config: VideoHostConfig,
    private val platform: VideoPlatform,
    private val listener: VideoHostListener = object : VideoHostListener {},
) {
    private class Session(
        val compositor: Compositor,
        val decoder: DecoderStage,
        val encoder: EncoderStage,
        val captureRunner: TaskRunner,
    )

    // Read without a lock by every external call.
    @Volatile private var live: Session? = null
    private val lifecycleLock = Any()
    private val settingsLock = Any()
    // Throttles for diagnostic reports; `ignored` and failure reports may occur from multiple threads.
    private val throttleLock = Any()
    private val ignoredThrottle = ReportThrottle()
    // Guarded by throttleLock.
    private val failureThrottles = HashMap<ModuleThread, ReportThrottle>()

    // ---- settings (guarded by settingsLock) ----
    private var layout: Layout = Layout(
        codedWidth = config.codedFrameWidth,
        codedHeight = config.codedFrameHeight,
        windowWidth = config.uiWindowWidth,
        windowHeight = config.uiWindowHeight,
        margins = config.margins,
        fitMode = config.fitMode,
        sideColumnWidth = config.sideColumnWidth,
        sampleWholeFrame = config.sampleWholeCodedFrame,
    )
    private var frameCap: Int? = config.frameCap
    // Stored config applied at creation (modules are created on start).
    private val overlay: OverlayPlugin? = config.overlay
    private val motorcycleGone: () -> Boolean = config.motorcycleGone
    private val qualityFactor: Double = config.qualityFactor
    private val overflowPolicy: QueueOverflowPolicy = config.queueOverflowPolicy

    /** Create the modules and bring the pipeline up. False if the compositor fails to start. */
    fun start(): Boolean = synchronized(lifecycleLock) {
        // A second start while a session is live changes nothing and reports success.
        if (live != null) return true
        val startLayout: Layout
        val startCap: Int?
        synchronized(settingsLock) { startLayout = layout; startCap = frameCap }
        val failureSink = { thread: ModuleThread, t: Throwable -> reportThreadFailure(thread, t) }
        val renderRunner = platform.newRenderRunner { failureSink(ModuleThread.COMPOSITOR, it) }
        val captureRunner = platform.newWorker("vh-capture") {
            failureSink(ModuleThread.CAPTURE, it)
        }

        val compositor = Compositor(
            backend = platform.newRenderBackend(),
            runner = renderRunner,
            captureRunner = captureRunner,
            clock = platform.clock,
            initialLayout = startLayout,
            frameCap = startCap,
            overlay = overlay,
            emit = ::emit,
        )
        // Only the compositor's result is checked. The decoder and encoder are not created yet, so
        // the capture runner is released here and live stays null.
        if (!compositor.start()) {
            captureRunner.shutdown()
            return false
        }
        val decoder = DecoderStage(
            backend = platform.decoderBackend,
            worker = platform.newWorker("vh-decoder") { failureSink(ModuleThread.DECODER, it) },
            clock = platform.clock,
            outputTarget = { compositor.inputTarget },
            // Current coded frame size, read under settingsLock.
            fallbackSize = {
                synchronized(settingsLock) { Size(layout.codedWidth, layout.codedHeight) }
            },
            motorcycleGone = motorcycleGone,
            emit = ::emit,
            onPictureDecoded = { listener.onPictureDecoded() },
        )
        val encoder = EncoderStage(
            backend = platform.encoderBackend,
            control = platform.newWorker("vh-control") {
                failureSink(ModuleThread.CONTROL, it)
            },
            clock = platform.clock,
            output = compositor,
            qualityFactor = qualityFactor,
            overflowPolicy = overflowPolicy,
            emit = ::emit,
            onAccessUnitAvailable = { listener.onAccessUnitAvailable() },
        )
        val session = Session(compositor, decoder, encoder, captureRunner)
        // Publish the session before the replay read. A setter that runs after this forwards its
        // own value to the live module. A setter that ran before it only updated the stored value,
        // and the replay below picks that up.
        live = session
        // Apply any settings that changed while the session was being created. If a setter serialized
        // after the snapshot, its value is now visible through settingsLock; replay it to the live
        // module so it is not lost in the creation window.
        val replayLayout: Layout
        val replayCap: Int?
        synchronized(settingsLock) { replayLayout = layout; replayCap = frameCap }
        // The replay passes a constant function, so the compositor ends on the latest stored
        // layout whatever it held before.
        if (replayLayout != startLayout) compositor.updateLayout { replayLayout }
        // A null cap is never forwarded, because the compositor's setFrameCap takes an Int.
        if (replayCap != startCap && replayCap != null) compositor.setFrameCap(replayCap)
        return true
    }

    /** Drain the pipeline in order. Idempotent. */
    fun stop() {
        synchronized(lifecycleLock) {
            val session = live ?: return
            // Clear live first so that any external call arriving during the drain sees a stopped
            // host.
            live = null // degraded calls after this point are ignored
            // The decoder's frame sink reads compositor.inputTarget, so input stops before the
            // compositor shuts down.
            session.decoder.stopAccepting()
            // The encoder's output target is the compositor, so its stop brackets the compositor
            // shutdown.
            session.encoder.beginStop()
            session.compositor.shutdown()
            session.encoder.finishStop()
            session.decoder.shutdown()
            session.captureRunner.shutdown()
        }
        // Emitted outside lifecycleLock so the listener never runs while the lock is held. The
        // early return above means Stopped is emitted only when a live session was actually torn
        // down.
        emit(VideoHostEvent.Stopped)
    }

    // ---- diagnostics ----
    val isRunning: Boolean get() = live != null

    // ---- layout methods ----
    fun setUiWindow(width: Int, height: Int) = change { it.copy(windowWidth = width, windowHeight = height) }
    fun setCodedFrameSize(width: Int, height: Int) =
        change { it.copy(codedWidth = width, codedHeight = height) }
    fun setScreenMargins(margins: ScreenMargins) = change { it.copy(margins = margins) }
    fun setFitMode(fitMode: FitMode) = change { it.copy(fitMode = fitMode) }
    // Negative widths are clamped to zero.
    fun setSideColumnWidth(width: Int) = change { it.copy(sideColumnWidth = max(0, width)) }
    fun setSampleWholeCodedFrame(enabled: Boolean) =
        change { it.copy(sampleWholeFrame = enabled) }

    fun setFrameCap(framesPerSecond: Int) {
        synchronized(settingsLock) { frameCap = framesPerSecond }
        // Store first, then forward. A start running concurrently replays the stored value, so the
        // cap is not lost.
        live?.compositor?.setFrameCap(framesPerSecond)
    }

    /**
     * Apply [transform] to the stored layout under [settingsLock] and — only if a session is
     * live — forward the same pure function to the compositor's update queue.
     */
    private fun change(transform: (Layout) -> Layout) {
        synchronized(settingsLock) { layout = transform(layout) }
        // The same pure transform reaches the compositor, which applies it to its own layout.
        live?.compositor?.updateLayout(transform)
    }

    fun recreateEncoder(reason: String) {
        live?.encoder?.recreateNow(reason) ?: ignored("recreateEncoder")
    }

    fun requestKeyFrameNow() {
        // Dropped silently when stopped, with no CallIgnored report.
        live?.encoder?.requestKeyFrameNow()
    }

    fun setEncoderBitrate(bitrateBps: Int) {
        live?.encoder?.setBitrate(bitrateBps)
    }

    fun requestCapture(callback: (CaptureResult?) -> Unit) {
        val compositor = live?.compositor
        if (compositor == null) {
            ignored("requestCapture")
            // A stopped host has no capture to deliver; the caller still receives a result.
            callback(null)
            return
        }
        compositor.requestCapture(callback)
    }

    /** Inverse of the compositor's mapping; null when not running. */
    fun mapCanvasPointToPicture(canvasX: Int, canvasY: Int): PicturePoint? =
        live?.compositor?.mapCanvasPoint(canvasX, canvasY)

    fun health(): HealthSnapshot {
        // Read live once so that both health queries come from the same session.
        val session = live
        val decoderHealth = session?.decoder?.health()
        val encoderHealth = session?.encoder?.health()
        return HealthSnapshot(
            running = session != null,
            lastPictureDecodedAtMs = decoderHealth?.lastDecodedMs ?: 0L,
            lastAccessUnitReceivedAtMs = decoderHealth?.lastReceivedMs ?: 0L,
            lastAccessUnitFedAtMs = decoderHealth?.lastFedMs ?: 0L,
            decoderPictureSize = decoderHealth?.pictureSize,
            droppedAccessUnits = decoderHealth?.droppedAccessUnits ?: 0L,
            encoderSilenceMs = encoderHealth?.silenceMs ?: 0L,
            sinceLastDeliveredMs = encoderHealth?.sinceLastDeliveredMs ?: Long.MAX_VALUE,
            discardedEncodedUnits = encoderHealth?.discardedUnits ?: 0L,
            canvasKnown = encoderHealth?.canvasKnown ?: false,
            encoderPresent = encoderHealth?.encoderPresent ?: false,
        )
    }

    /** Usable-area projection using the current margins (read under [settingsLock]). */
    fun usableArea(canvasWidth: Int, canvasHeight: Int): PixelRect? {
        // Only the margins read is done under settingsLock. The geometry is computed outside it.
        val margins = synchronized(settingsLock) { layout.margins }
        return Geometry.usableArea(canvasWidth, canvasHeight, margins)
    }

    val videoInput: VideoInput = object : VideoInput {
        override fun onStreamStart(epoch: Int, configIndex: Int) {
            live?.decoder?.onStreamStart(epoch, configIndex) ?: ignored("onStreamStart")
        }

        override fun onCodecConfig(annexB: ByteArray) {
            live?.decoder?.onCodecConfig(annexB) ?: ignored("onCodecConfig")
        }

        override fun onAccessUnit(data: ByteArray, arrivalNanos: Long, timestamp: Long) {
            live?.decoder?.onAccessUnit(data, arrivalNanos, timestamp) ?: ignored("onAccessUnit")
        }

        override fun onStreamStop() {
            // Dropped silently when stopped.
            live?.decoder?.onStreamStop()
        }
    }

    val encodedOutput: EncodedOutput = object : EncodedOutput {
        override fun configure(settings: StreamSettings) {
            live?.encoder?.configure(settings) ?: ignored("configure")
        }

        override fun requestKeyFrame() {
            live?.encoder?.requestKeyFrame()
        }

        // Returns null when stopped.
        override fun poll(): ByteArray? = live?.encoder?.poll()

        override fun stop() {
            live?.encoder?.stop()
        }
    }

    // ---- internals ----
    /** Relays module events to the listener. Listener exceptions are swallowed. */
    private fun emit(event: VideoHostEvent) {
        try {
            listener.onEvent(event)
        } catch (e: Throwable) {
            // VirtualMachineError, such as OutOfMemoryError, is rethrown instead of being
            // swallowed.
            if (e is VirtualMachineError) throw e
        }
    }

    private fun ignored(call: String) {
        val shouldReport = synchronized(throttleLock) {
            // A non-null result means this occurrence should be reported. The reporting itself
            // happens outside throttleLock.
            ignoredThrottle.onOccurrence(platform.clock.nowMs()) != null
        }
        if (shouldReport) emit(VideoHostEvent.CallIgnored(call, "not running"))
    }

    private fun reportThreadFailure(thread: ModuleThread, t: Throwable) {
        val suppressed = synchronized(throttleLock) {
            // Each thread gets its own throttle, created on first failure. The returned value is
            // passed along in the event.
            failureThrottles.getOrPut(thread) { ReportThrottle() }.onOccurrence(platform.clock.nowMs())
        }
        if (suppressed != null) {
            emit(
                VideoHostEvent.ThreadFailure(
                    thread, suppressed,
                    "${t.javaClass.simpleName}${t.message?.let { ": $it" } ?: ""}",
                )
            )
        }
    }
}
