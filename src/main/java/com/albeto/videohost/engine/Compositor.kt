/*
 * Drives a render backend from one compositor thread. It turns decoder picture signals, timer
 * ticks, redraw, layout and frame-cap requests, and capture requests into live or idle draws, with
 * a FramePacer deciding whether each one draws. Public methods either queue work on runner or
 * block on runner.await with a timeout. State marked compositor-thread is touched only inside
 * runner tasks, while layout is volatile and replaced under layoutLock. Nothing draws until start
 * succeeds, and releaseOnThread is the single, run-once teardown that ends activity. Captured
 * frames are read back on the compositor thread, then converted and delivered on captureRunner.
 */
package com.albeto.videohost.engine

import com.albeto.videohost.CaptureResult
import com.albeto.videohost.ModuleThread
import com.albeto.videohost.OverlayFrame
import com.albeto.videohost.OverlayPlugin
import com.albeto.videohost.PicturePoint
import com.albeto.videohost.PixelRect
import com.albeto.videohost.RenderFailureKind
import com.albeto.videohost.VideoHostEvent
import com.albeto.videohost.logic.DrawAction
import com.albeto.videohost.logic.FramePacer
import com.albeto.videohost.logic.Geometry
import com.albeto.videohost.logic.MonotonicStamp
import com.albeto.videohost.logic.ReportThrottle
import java.util.EnumMap

/**
 * The compositor: owns the drawing backend, the draw-request pacer, and the periodic ticking —
 * all on the compositor thread.
 *
 * Threading: backend calls arrive via [runner]; method callers merely enqueue and, where they need
 * the result, block for it with a timeout. Deferred draws (picture signals, timer ticks) re-check
 * that the compositor is still active before drawing.
 */
internal class Compositor(
    private val backend: RenderBackend,
    private val runner: TaskRunner,
    private val captureRunner: TaskRunner,
    private val clock: MonotonicClock,
    initialLayout: Layout,
    frameCap: Int?,
    private val overlay: OverlayPlugin?,
    private val emit: (VideoHostEvent) -> Unit,
) : OutputAttachment {

    /** Outcome of the initialisation: written on the compositor thread, read by the caller. */
    private class StartResult {
        /**
         * ok is set only when initialisation finished and had not been abandoned; both fields are
         * volatile because the compositor thread writes them and the caller reads them after
         * await.
         */
        @Volatile var ok: Boolean = false
        @Volatile var failure: String? = null
    }

    /**
     * Readers take the volatile value as a snapshot without locking; every write is a copy made
     * under layoutLock, so canvas-size updates from attachOutput and changes from updateLayout
     * cannot overwrite each other.
     */
    @Volatile private var layout: Layout = initialLayout

    /**
     * Also guards the check-and-set of shutdownRequested in shutdown, so only one caller goes on
     * to tear down.
     */
    private val layoutLock = Any()

    private val pacer = FramePacer()
    private val stamp = MonotonicStamp()
    /**
     * One ReportThrottle per failure kind, created lazily by report; report is reached only from
     * code running on the compositor thread.
     */
    private val throttles = EnumMap<RenderFailureKind, ReportThrottle>(RenderFailureKind::class.java)

    // Compositor-thread state:
    private var initialised = false
    /**
     * Terminal flag: once set, active stays false and releaseOnThread returns at once, so teardown
     * runs at most once.
     */
    private var released = false
    private var outputAttached = false
    /**
     * Starts true only when a plugin exists; disableOverlay turns it off for good after the
     * plugin's first non-fatal throw.
     */
    private var overlayEnabled = overlay != null
    private var timer: Cancellable? = null
    /**
     * Makes FirstIdleFrame fire at most once per compositor.
     */
    private var firstIdleFrameReported = false

    // Caller-thread flags:
    @Volatile private var shutdownRequested = false
    /**
     * Set by the caller after a timeout or failure; an initialisation task that finishes later
     * sees it and releases instead of publishing its target.
     */
    @Volatile private var startAbandoned = false

    /**
     * Shared between caller threads, which add, and the compositor thread, which takes; guarded by
     * its own monitor.
     */
    private val pendingCaptures = mutableListOf<(CaptureResult?) -> Unit>()

    /** The decoder-facing target; valid from [start] until [shutdown]. */
    @Volatile
    var inputTarget: DecoderOutputTarget? = null
        private set

    init {
        // Applied before any work reaches the compositor thread.
        if (frameCap != null) pacer.setFrameCap(frameCap)
    }

    /**
     * Initialises the backend on the compositor thread with a timed wait. On timeout the attempt
     * is abandoned: the thread keeps the work and releases whatever it did on completion.
     */
    fun start(): Boolean {
        val result = StartResult()
        // A false result means the wait timed out, not that the block was dropped; the block can
        // still complete afterwards, which is why it checks startAbandoned.
        val completed = runner.await(START_TIMEOUT_MS) {
            try {
                val current = layout
                // The backend gets onPictureSignal as its callback; that method handles calls from
                // any thread.
                val target = backend.initialise(current.codedWidth, current.codedHeight, ::onPictureSignal)
                // Set before the abandonment check so releaseOnThread also releases the overlay
                // plugin.
                initialised = true
                if (startAbandoned) {
                    releaseOnThread()
                } else {
                    inputTarget = target
                    result.ok = true
                }
            } catch (t: Throwable) {
                Failures.rethrowIfFatal(t)
                result.failure = Failures.describe(t)
                releaseOnThread()
            }
        }
        if (completed && result.ok) {
            emit(VideoHostEvent.CompositorReady)
            return true
        }
        // Marking the compositor shut down makes later shutdown, attachOutput and detachOutput
        // calls return early; the queued release is harmless if the block already released,
        // because releaseOnThread runs at most once.
        startAbandoned = true
        shutdownRequested = true
        inputTarget = null
        runner.execute { releaseOnThread() }
        runner.shutdown()
        // A thrown initialisation error gives its description; a timeout gives "timed out".
        val reason = if (completed) (result.failure ?: "initialisation failed") else "timed out"
        emit(VideoHostEvent.CompositorFailed(reason))
        return false
    }

    /** Shuts the compositor down with a timed teardown wait and stops the runner. Idempotent. */
    fun shutdown() {
        // Check-and-set under the lock keeps concurrent callers idempotent; a failed start has
        // already set the flag, so this returns immediately.
        synchronized(layoutLock) {
            if (shutdownRequested) return
            shutdownRequested = true
        }
        // The runner is shut down whether or not teardown finished in time; only the timeout is
        // reported.
        val completed = runner.await(SHUTDOWN_TIMEOUT_MS) { releaseOnThread() }
        runner.shutdown()
        if (!completed) emit(VideoHostEvent.ShutdownTimedOut(ModuleThread.COMPOSITOR))
    }

    /** Compositor thread only. */
    private fun releaseOnThread() {
        if (released) return
        released = true
        // Every pending capture is answered with a null result before anything else is torn down.
        deliverCaptures(takeCaptures(), pixels = null)
        timer?.cancel()
        timer = null
        inputTarget = null
        outputAttached = false
        pacer.onOutputDetached()
        val plugin = overlay
        // The plugin is released only if backend initialisation succeeded; a plugin failure is
        // reported as OverlayDisabled and does not stop the backend release.
        if (plugin != null && initialised) {
            try {
                plugin.release()
            } catch (t: Throwable) {
                Failures.rethrowIfFatal(t)
                emit(VideoHostEvent.OverlayDisabled(Failures.describe(t)))
            }
        }
        try {
            backend.release()
        } catch (t: Throwable) {
            Failures.rethrowIfFatal(t)
            report(RenderFailureKind.OTHER, t)
        }
    }

    private val active get() = initialised && !released

    override fun attachOutput(target: EncoderInputTarget, width: Int, height: Int): Boolean {
        // Rejected on the caller thread: after shutdown, or for a zero or negative size.
        if (shutdownRequested || width <= 0 || height <= 0) return false
        var attached = false
        val completed = runner.await(WORK_TIMEOUT_MS) {
            if (!active) return@await
            try {
                // A second attach replaces the first: the old output is detached and the pacer
                // told before the new target is attached.
                if (outputAttached) {
                    backend.detachOutput()
                    outputAttached = false
                    pacer.onOutputDetached()
                }
                backend.attachOutput(target)
                outputAttached = true
                attached = true
            } catch (t: Throwable) {
                Failures.rethrowIfFatal(t)
                report(RenderFailureKind.OUTPUT, t)
                // On failure the canvas size stays unchanged and the method returns false.
                return@await
            }
            // The canvas size changes only after the backend accepted the target, and under the
            // lock so it merges with concurrent updateLayout calls.
            synchronized(layoutLock) { layout = layout.copy(canvasWidth = width, canvasHeight = height) }
            pacer.onOutputAttached()
            emit(VideoHostEvent.OutputAttached(width, height))
            val now = nowMs(clock)
            // Draws at once: a pending redraw request decides first, and if it yields NONE, a tick
            // with no overlay answer decides instead.
            val action = pacer.onRedrawRequested().takeIf { it != DrawAction.NONE }
                ?: pacer.onTick(now, false)
            perform(action, now)
            rescheduleTimer()
        }
        // True only if the block ran within the timeout and the backend attached.
        return completed && attached
    }

    override fun detachOutput(): Boolean {
        // After shutdown, teardown takes care of detaching, so this reports success without
        // queuing anything.
        if (shutdownRequested) return true
        val completed = runner.await(WORK_TIMEOUT_MS) {
            if (active && outputAttached) {
                try {
                    backend.detachOutput()
                } catch (t: Throwable) {
                    Failures.rethrowIfFatal(t)
                    report(RenderFailureKind.OUTPUT, t)
                }
                // Cleared even when backend.detachOutput threw, so the compositor stops drawing to
                // that target.
                outputAttached = false
                pacer.onOutputDetached()
                timer?.cancel()
                timer = null
                emit(VideoHostEvent.OutputDetached)
            }
        }
        if (!completed && !shutdownRequested) emit(VideoHostEvent.OutputDetachTimedOut)
        // Abandoned-but-shutdown-caught-up is success; abandoned-and-still-running is not.
        return completed || shutdownRequested
    }

    override fun redraw() {
        runner.execute {
            guarded {
                if (active) redrawNow()
            }
        }
    }

    /** Mutates the layout, carrying over the live canvas size. Re-applies geometry if the size changed. */
    fun updateLayout(change: (Layout) -> Layout) {
        var applied: Layout
        var sizeChanged: Boolean
        synchronized(layoutLock) {
            val current = layout
            // The canvas size is forced back to the live one; only attachOutput changes it.
            applied = change(current).copy(
                canvasWidth = current.canvasWidth,
                canvasHeight = current.canvasHeight,
            )
            // An unchanged layout queues no work at all.
            if (applied == current) return
            // Only a change in coded size resizes the backend's input buffer; other layout changes
            // just redraw.
            sizeChanged = applied.codedWidth != current.codedWidth || applied.codedHeight != current.codedHeight
            layout = applied
        }
        runner.execute {
            guarded {
                if (active) {
                    // The task uses the snapshot taken under the lock; a zero or negative coded
                    // size skips the resize but still redraws.
                    if (sizeChanged && applied.codedWidth > 0 && applied.codedHeight > 0) {
                        backend.setInputBufferSize(applied.codedWidth, applied.codedHeight)
                    }
                    redrawNow()
                }
            }
        }
    }

    fun setFrameCap(framesPerSecond: Int) {
        runner.execute {
            guarded {
                if (active) {
                    pacer.setFrameCap(framesPerSecond)
                    redrawNow()
                }
            }
        }
    }

    /** Compositor thread: settles a redraw through the pace gate, drawing inline iff allowed. */
    private fun redrawNow() {
        // The pacer may answer NONE, in which case nothing draws now and the rescheduled timer
        // picks the request up later.
        perform(pacer.onRedrawRequested(), nowMs(clock))
        rescheduleTimer()
    }

    /** The canvas→picture inverse query, computed from the current layout snapshot. */
    fun mapCanvasPoint(canvasX: Int, canvasY: Int): PicturePoint? {
        // Runs on the caller thread from the volatile snapshot, with no hop to the compositor
        // thread.
        val current = layout
        return Geometry.mapCanvasPoint(
            current.placement(), current.sourceWidth, current.sourceHeight,
            canvasX, canvasY,
        )
    }

    fun requestCapture(callback: (CaptureResult?) -> Unit) {
        // The callback is queued before the task, so a draw or release that runs first may already
        // answer it.
        synchronized(pendingCaptures) { pendingCaptures.add(callback) }
        runner.execute {
            guarded {
                // An inactive compositor answers every pending capture with a null result.
                if (!active) {
                    deliverCaptures(takeCaptures(), pixels = null)
                }
                // Only a LIVE answer from the pacer draws for the capture; IDLE or NONE answers
                // all pending captures with null, so captures never come from idle frames.
                if (active && hasPendingCaptures()) {
                    if (pacer.onRedrawRequested() == DrawAction.LIVE) {
                        drawLive(nowMs(clock))
                        rescheduleTimer()
                    } else {
                        deliverCaptures(takeCaptures(), pixels = null)
                    }
                }
            }
        }
    }

    private fun hasPendingCaptures(): Boolean = synchronized(pendingCaptures) { pendingCaptures.isNotEmpty() }

    /**
     * Copy and clear happen under one lock, so each callback is taken exactly once.
     */
    private fun takeCaptures(): List<(CaptureResult?) -> Unit> = synchronized(pendingCaptures) {
        val taken = pendingCaptures.toList()
        pendingCaptures.clear()
        taken
    }

    /** Hands captures to the capture thread, which converts the pixels and calls each callback. */
    private fun deliverCaptures(callbacks: List<(CaptureResult?) -> Unit>, pixels: CapturedPixels?) {
        if (callbacks.isEmpty()) return
        captureRunner.execute {
            // With null pixels, every callback receives null; otherwise bottom-up RGBA rows are
            // converted to top-down ARGB once and shared.
            val result = pixels?.let {
                CaptureResult(
                    width = it.width,
                    height = it.height,
                    sideColumnWidth = it.sideColumnWidth,
                    argb = Geometry.rgbaBottomUpToArgbTopDown(it.rgba, it.width, it.height),
                )
            }
            for (callback in callbacks) {
                try {
                    callback(result)
                } catch (t: Throwable) {
                    // Non-fatal callback exceptions are swallowed, so one failing callback does
                    // not stop the rest.
                    Failures.rethrowIfFatal(t)
                }
            }
        }
    }

    /** Backend signal that a picture is available, forwarded to the compositor thread. */
    private fun onPictureSignal() {
        // Runs inline when already on the compositor thread; otherwise it hops there.
        if (runner.isCurrentThread()) {
            guarded { onPictureAvailable() }
        } else {
            runner.execute { guarded { onPictureAvailable() } }
        }
    }

    /** Compositor thread. */
    private fun onPictureAvailable() {
        if (!active) return
        try {
            // A latch failure is reported, and nothing is drawn for that signal.
            backend.latchPicture()
        } catch (t: Throwable) {
            Failures.rethrowIfFatal(t)
            report(RenderFailureKind.LATCH, t)
            return
        }
        val now = nowMs(clock)
        perform(pacer.onPictureLatched(now), now)
        rescheduleTimer()
    }

    /** Compositor thread: steady-cadence tick. */
    private fun onTimer() {
        // The timer has fired, so its handle is dropped before deciding what to do.
        timer = null
        if (!active) return
        val now = nowMs(clock)
        // Short-circuits: the plugin is asked for new content only when the pacer wants an answer.
        val askOverlay = pacer.wantsOverlayAnswer(now) && askOverlay()
        perform(pacer.onTick(now, askOverlay), now)
        rescheduleTimer()
    }

    private fun rescheduleTimer() {
        timer?.cancel()
        timer = null
        if (!active) return
        // A null delay means the pacer needs no tick; overlayEnabled lets the pacer tick on for
        // the overlay.
        val delay = pacer.nextTickDelayMs(nowMs(clock), overlayEnabled) ?: return
        // At most one timer is ever pending, since the previous one is cancelled first.
        timer = runner.schedule(delay) { guarded { onTimer() } }
    }

    private fun perform(action: DrawAction, now: Long) {
        when (action) {
            DrawAction.LIVE -> drawLive(now)
            DrawAction.IDLE -> drawIdle(now)
            DrawAction.NONE -> Unit
        }
    }

    /** Compositor thread: one live draw, reading back pixels for any pending captures. */
    private fun drawLive(now: Long) {
        val current = layout
        val placement = current.placement()
        // Without a placement, the backend is not touched: the pacer still counts a live draw and
        // pending captures get null.
        if (placement == null) {
            pacer.onLiveDrawn(now)
            deliverCaptures(takeCaptures(), pixels = null)
            return
        }
        var callbacks: List<(CaptureResult?) -> Unit> = emptyList()
        try {
            backend.beginFrame(current.canvasWidth, current.canvasHeight, BLACK)
            backend.drawPicture(
                Geometry.sampledRegion(
                    current.codedWidth, current.codedHeight,
                    current.windowWidth, current.windowHeight,
                    current.sampleWholeFrame,
                ),
                Geometry.toBottomOrigin(placement.picture, current.canvasHeight),
                Geometry.toBottomOrigin(Geometry.intersect(placement.areaClip, placement.canvasClip), current.canvasHeight),
            )
            drawOverlay(current, placement.usableArea, idle = false, now = now)
            // Captures are taken after the overlay is drawn, so read-back pixels include it;
            // holding them in callbacks lets the catch block still answer them.
            callbacks = takeCaptures()
            val pixels = if (callbacks.isNotEmpty()) {
                // Read the frame back before presenting it.
                CapturedPixels(
                    current.canvasWidth, current.canvasHeight, current.sideColumnWidth,
                    backend.readPixels(current.canvasWidth, current.canvasHeight)
                        ?: error("canvas could not be read"),
                )
            } else {
                null
            }
            // The presentation stamp comes from MonotonicStamp fed with the clock's nanoseconds.
            backend.present(stamp.next(clock.nanoTime()))
            pacer.onLiveDrawn(now)
            deliverCaptures(callbacks, pixels)
        } catch (t: Throwable) {
            Failures.rethrowIfFatal(t)
            pacer.onLiveDrawFailed(now)
            report(RenderFailureKind.LIVE_FRAME, t)
            // A failed frame still answers every pending capture, without pixels.
            deliverCaptures(callbacks + takeCaptures(), pixels = null)
        }
    }

    /** Compositor thread: one idle draw (clear + overlay). */
    private fun drawIdle(now: Long) {
        val current = layout
        val usable = Geometry.usableArea(current.canvasWidth, current.canvasHeight, current.margins)
        // Count the draw whether or not it completes.
        pacer.onIdleDrawn(now)
        // With no usable area, nothing draws, but the pacer has already counted the draw.
        if (usable == null) return
        try {
            backend.beginFrame(current.canvasWidth, current.canvasHeight, IDLE_CLEAR)
            drawOverlay(current, usable, idle = true, now = now)
            backend.present(stamp.next(clock.nanoTime()))
            if (!firstIdleFrameReported) {
                firstIdleFrameReported = true
                emit(VideoHostEvent.FirstIdleFrame)
            }
        } catch (t: Throwable) {
            Failures.rethrowIfFatal(t)
            report(RenderFailureKind.IDLE_FRAME, t)
        }
    }

    private fun drawOverlay(current: Layout, usableArea: PixelRect, idle: Boolean, now: Long) {
        val plugin = overlay ?: return
        if (!overlayEnabled) return
        try {
            // A negative side column width is clamped to 0 before it reaches the plugin.
            plugin.draw(
                OverlayFrame(
                    current.canvasWidth, current.canvasHeight,
                    usableArea,
                    maxOf(0, current.sideColumnWidth),
                    idle, now,
                ),
            )
        } catch (t: Throwable) {
            Failures.rethrowIfFatal(t)
            disableOverlay(t)
        }
    }

    private fun askOverlay(): Boolean {
        val plugin = overlay ?: return false
        if (!overlayEnabled) return false
        return try {
            plugin.hasNewContent()
        } catch (t: Throwable) {
            Failures.rethrowIfFatal(t)
            disableOverlay(t)
            false
        }
    }

    private fun disableOverlay(t: Throwable) {
        overlayEnabled = false
        emit(VideoHostEvent.OverlayDisabled(Failures.describe(t)))
    }

    /**
     * Every non-fatal throw from queued work is reported as OTHER, so it never escapes onto the
     * runner.
     */
    private inline fun guarded(block: () -> Unit) {
        try {
            block()
        } catch (t: Throwable) {
            Failures.rethrowIfFatal(t)
            report(RenderFailureKind.OTHER, t)
        }
    }

    private fun report(kind: RenderFailureKind, t: Throwable) {
        val throttle = throttles.getOrPut(kind) { ReportThrottle() }
        // A null from the throttle suppresses the event; otherwise the event carries the count of
        // failures since the last emitted report.
        val failuresSinceLast = throttle.onOccurrence(nowMs(clock))
        if (failuresSinceLast != null) {
            emit(VideoHostEvent.RenderFailure(kind, failuresSinceLast, Failures.describe(t)))
        }
    }

    /** Pixels handed from the compositor thread to the capture thread for conversion. */
    private class CapturedPixels(
        val width: Int,
        val height: Int,
        val sideColumnWidth: Int,
        val rgba: ByteArray,
    )

    private companion object {
        const val BLACK = 0
        const val IDLE_CLEAR = 0x04141B
        /**
         * Timed waits: START_TIMEOUT_MS for initialisation, WORK_TIMEOUT_MS for attach and detach,
         * SHUTDOWN_TIMEOUT_MS for teardown.
         */
        const val START_TIMEOUT_MS = 2_000L
        const val WORK_TIMEOUT_MS = 1_000L
        const val SHUTDOWN_TIMEOUT_MS = 1_000L
    }
}
