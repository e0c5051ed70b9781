package com.albeto.videohost.engine

import com.albeto.videohost.AttachCause
import com.albeto.videohost.EncodedOutput
import com.albeto.videohost.KeyFrameRequestSource
import com.albeto.videohost.ModuleThread
import com.albeto.videohost.QueueOverflowPolicy
import com.albeto.videohost.StreamSettings
import com.albeto.videohost.VideoHostEvent
import com.albeto.videohost.logic.AnnexB
import com.albeto.videohost.logic.EncodedGate
import com.albeto.videohost.logic.EncoderHealth
import com.albeto.videohost.logic.EncoderMath
import com.albeto.videohost.logic.LinkKeyFrameLimiter
import com.albeto.videohost.logic.RecreationLimiter
import com.albeto.videohost.logic.ReportThrottle
import com.albeto.videohost.logic.RetryDelays

/**
 * The module's video encoder and the exchange that connects it to the transmission edge. The
 * stage above pulls the oldest ready H.264 access unit with [poll] and asks for key frames with
 * [requestKeyFrame]; configuration arrives through [configure].
 *
 * - Control work (configure, keyframe requests, encoder creation and recreation) runs on the
 *   [control] task runner.
 * - A failed encoder creation schedules a retry after [RetryDelays.encoderRetryDelayMs]; encoder
 *   recreation waits out the [RecreationLimiter] delay. Pending retry and recreation tasks are
 *   cancelled when the stage stops.
 * - Every codec notification carries its encoder-instance id; once an instance fails it is marked
 *   dead, so a late failure report cannot start a second recreation.
 * - Coded units are staged in a bounded [EncodedGate]. Overflow is reported through its own
 *   throttle, and a resync key frame is asked for when the gate wants one and the limiter allows.
 * - Failures escaping control tasks are reported through the failure throttle.
 */
internal class EncoderStage(
    private val backend: EncoderBackend,
    private val control: TaskRunner,
    private val clock: MonotonicClock,
    private val output: OutputAttachment,
    qualityFactor: Double,
    overflowPolicy: QueueOverflowPolicy,
    private val emit: (VideoHostEvent) -> Unit,
    private val onAccessUnitAvailable: () -> Unit,
) : EncodedOutput {
    /** Quality factor fixed at construction; applied when encoder settings are derived. */
    private val qualityFactor = EncoderMath.sanitizedQualityFactor(qualityFactor)

    // Never held around a codec call or an emit:
    private val lock = Any()

    /**
     * Read without the lock from caller and callback threads. Once false it never becomes true
     * again.
     */
    @Volatile
    private var running = true

    // Guarded by [lock]:
    private var liveId = 0
    /**
     * liveId 0 means no instance; nextId starts at 1, so a real instance never has id 0. Callbacks
     * whose id differs from liveId are dropped.
     */
    private var liveDead = false

    /** Bounded encoded staging queue plus parameter-set tracking — see [EncodedGate]. */
    private val gate = EncodedGate(
        capacity = 8,
        overflowPolicy = overflowPolicy,
    )
    private val limiter = LinkKeyFrameLimiter()
    private val health = EncoderHealth()
    private val failureThrottle = ReportThrottle()
    private val overflowThrottle = ReportThrottle()

    /**
     * Incremented only in createEncoder, so every creation attempt gets a fresh id and callbacks
     * from earlier instances never match.
     */
    private var nextId = 1

    // All fields below are confined to [control]:
    private var settings: StreamSettings? = null
    private var encoderSettings: EncoderSettings? = null
    private var encoder: RawEncoder? = null
    private var encoderId = 0
    private var retryAttempt = 0
    private var retryTask: Cancellable? = null
    private var lastRecreationAtMs: Long? = null
    private var pendingRecreationReason: String? = null
    private var recreationTask: Cancellable? = null

    override fun configure(settings: StreamSettings) {
        if (!running) return
        if (settings.width <= 0 || settings.height <= 0 || settings.frameRate <= 0 ||
            settings.bitrateBps <= 0
        ) {
            emit(
                VideoHostEvent.ConfigureRejected(
                    settings.width,
                    settings.height,
                    settings.frameRate,
                    settings.bitrateBps,
                ),
            )
            return
        }
        onControl { applyConfigure(settings) }
    }

    override fun requestKeyFrame() {
        if (!running) return
        val now = nowMs(clock)
        val decision = synchronized(lock) {
            // The attach happens under the same lock as the limiter decision, so the gate's
            // attached state matches the decision.
            limiter.onLinkRequest(now).also { choice ->
                if (choice == LinkKeyFrameLimiter.Decision.ATTACH) gate.attach()
            }
        }
        when (decision) {
            LinkKeyFrameLimiter.Decision.ATTACH -> {
                emit(VideoHostEvent.StreamAttached(AttachCause.LINK_REQUEST))
                onControl { askKeyFrame(KeyFrameRequestSource.ATTACH) }
            }
            LinkKeyFrameLimiter.Decision.REQUEST ->
                onControl { askKeyFrame(KeyFrameRequestSource.LINK) }
            LinkKeyFrameLimiter.Decision.SKIP -> Unit
        }
    }

    override fun poll(): ByteArray? {
        if (!running) return null
        val now = nowMs(clock)
        return synchronized(lock) {
            gate.poll().also { unit -> if (unit != null) health.onDelivered(now) }
        }
    }

    override fun stop() {
        if (!running) return
        synchronized(lock) {
            // A link stop only resets the limiter and empties the queue. The stage keeps running
            // and can be polled again.
            limiter.onLinkStop()
            gate.clear()
        }
        emit(VideoHostEvent.LinkStopped)
    }

    /** Public orders, both processed on the control stage: */
    fun recreateNow(reason: String) {
        if (!running) return
        onControl {
            emit(VideoHostEvent.EncoderRecreationOrdered(reason))
            scheduleRecreation(reason)
        }
    }

    fun requestKeyFrameNow() {
        if (!running) return
        onControl { askKeyFrame(KeyFrameRequestSource.HOST) }
    }

    /**
     * Changes the encoder's target bitrate in flight. The lower of the requested value and the
     * current encoder settings' bitrate is applied, so a host may hold the stage below that
     * bitrate but not above it. A non-positive request is ignored.
     */
    fun setBitrate(bitrateBps: Int) {
        if (!running || bitrateBps <= 0) return
        onControl {
            val current = encoder ?: return@onControl
            val currentSettings = encoderSettings ?: return@onControl
            if (isDead(encoderId)) return@onControl
            // The current settings already hold the quality-scaled bitrate. For example, a request
            // of 6,000,000 against 4,000,000 applies 4,000,000, and a request of 2,000,000 applies
            // 2,000,000.
            val applied = minOf(bitrateBps, currentSettings.bitrateBps)
            try {
                current.setBitrate(applied)
                emit(VideoHostEvent.BitrateChanged(applied))
            } catch (error: Throwable) {
                Failures.rethrowIfFatal(error)
                reportFailure(encoderId, Failures.describe(error))
            }
        }
    }

    // --- control stage ---

    /**
     * Runs [task] on the control stage. A non-fatal failure escaping the task is reported through
     * the failure throttle instead of propagating.
     */
    private fun onControl(task: () -> Unit) {
        control.execute {
            try {
                task()
            } catch (error: Throwable) {
                Failures.rethrowIfFatal(error)
                val note = synchronized(lock) { failureThrottle.onOccurrence(nowMs(clock)) }
                if (note != null) {
                    emit(
                        VideoHostEvent.ThreadFailure(
                            ModuleThread.CONTROL,
                            note,
                            Failures.describe(error),
                        ),
                    )
                }
            }
        }
    }

    private fun applyConfigure(requested: StreamSettings) {
        if (!running) return
        this.settings = requested
        synchronized(lock) { health.onCanvasKnown(nowMs(clock)) }
        val activeSettings = encoderSettings
        val activeEncoder = encoder
        if (activeEncoder == null || activeSettings == null) {
            // No encoder is live: the stored settings are used by whatever retry or scheduled
            // recreation eventually creates one.
            if (retryTask == null && recreationTask == null) createEncoder()
            return
        }
        if (activeSettings.width != requested.width || activeSettings.height != requested.height) {
            emit(
                VideoHostEvent.StreamSizeChanged(
                    activeSettings.width,
                    activeSettings.height,
                    requested.width,
                    requested.height,
                ),
            )
            // A size change recreates at once, without the RecreationLimiter delay. A pending
            // recreation already reads the stored settings, so it picks up the new size.
            if (recreationTask == null) recreate("stream size changed")
        } else {
            // Dimensions kept: the current encoder stays; the event tells whether other
            // settings differ.
            emit(
                VideoHostEvent.StreamSettingsKept(
                    otherValuesDiffer = toEncoderSettings(requested) != activeSettings,
                ),
            )
        }
    }

    private fun toEncoderSettings(source: StreamSettings): EncoderSettings =
        EncoderSettings(
            width = source.width,
            height = source.height,
            frameRate = source.frameRate,
            bitrateBps = EncoderMath.scaledBitrate(source.bitrateBps, qualityFactor),
            keyFrameIntervalSeconds = maxOf(0, source.keyFrameIntervalSeconds),
            profile = source.profile,
            repeatPreviousFrameAfterUs = Timing.ENCODER_REPEAT_PREVIOUS_FRAME_US,
        )

    private fun createEncoder() {
        val currentSettings = settings ?: return
        if (!running || encoder != null) return
        val generation = nextId++
        val encoderSettings = toEncoderSettings(currentSettings)
        synchronized(lock) {
            // liveId is set before the codec exists so that callbacks arriving during creation
            // pass the instance check. It is set back to 0 on every failure or release path.
            liveId = generation
            liveDead = false
            // A fresh encoder restarts the output series, so the gate's state from the previous
            // encoder must not carry over.
            gate.resetForNewEncoder()
        }
        val created = try {
            CodecCreation.createEncoder(backend, encoderSettings, InstanceEvents(generation))
        } catch (error: Throwable) {
            Failures.rethrowIfFatal(error)
            onCreationFailed(Failures.describe(error))
            return
        }
        if (!running) {
            // A stop raced the creation: release the new encoder.
            synchronized(lock) { liveId = 0 }
            created.encoder.release()
            return
        }
        if (!output.attachOutput(created.inputTarget, encoderSettings.width, encoderSettings.height)) {
            // The output is detached before the release, then the failure takes the normal retry
            // path.
            output.detachOutput()
            created.encoder.release()
            onCreationFailed("compositor output could not be attached")
            return
        }
        encoder = created.encoder
        this.encoderSettings = encoderSettings
        encoderId = generation
        retryAttempt = 0
        synchronized(lock) { health.onEncoderCreated(nowMs(clock)) }
        emit(
            VideoHostEvent.EncoderCreated(
                width = encoderSettings.width,
                height = encoderSettings.height,
                frameRate = encoderSettings.frameRate,
                bitrateBps = encoderSettings.bitrateBps,
                configured = created.level,
                outputFormat = describe(created.encoder),
            ),
        )
        // pendingRecreationReason is cleared only here, after success. Failed attempts in between
        // therefore keep reporting EncoderRecreationFailed and retry.
        val recreatedReason = pendingRecreationReason
        if (recreatedReason != null) {
            // A recreated encoder re-attaches the stream and asks for a fresh key frame.
            pendingRecreationReason = null
            emit(VideoHostEvent.StreamAttached(AttachCause.ENCODER_RECREATED))
            askKeyFrame(KeyFrameRequestSource.ATTACH)
            emit(VideoHostEvent.EncoderRecreated(recreatedReason))
        }
    }

    private fun describe(candidate: RawEncoder): String =
        try {
            candidate.describeOutputFormat() ?: "unknown"
        } catch (error: Throwable) {
            Failures.rethrowIfFatal(error)
            "unknown"
        }

    private fun onCreationFailed(detail: String) {
        synchronized(lock) {
            liveId = 0
            health.onEncoderGone(nowMs(clock))
        }
        // A failed re-creation is reported on its own event, distinct from a failed first
        // creation.
        if (pendingRecreationReason != null) {
            emit(VideoHostEvent.EncoderRecreationFailed(detail))
        } else {
            emit(VideoHostEvent.EncoderCreationFailed(detail))
        }
        scheduleRetry()
    }

    /**
     * Schedules a single new creation attempt after [RetryDelays.encoderRetryDelayMs] for the
     * current attempt, unless one is already pending.
     */
    private fun scheduleRetry() {
        if (!running || retryTask != null) return
        val attempt = retryAttempt
        val delayMs = RetryDelays.encoderRetryDelayMs(attempt)
        emit(VideoHostEvent.EncoderRetryScheduled(attempt, delayMs))
        retryTask = control.schedule(delayMs) {
            // Cleared before createEncoder runs. A failed attempt calls scheduleRetry again, which
            // would return early while this field still held the finished task.
            retryTask = null
            if (!running || encoder != null || settings == null) return@schedule
            // The attempt counter is raised before creating, so a further failure schedules with
            // the next attempt's delay. It is reset to 0 only after a successful creation.
            retryAttempt = attempt + 1
            // createEncoder contains its own failures and schedules the next retry attempt, so
            // this throttled wrapper normally sees none.
            try {
                createEncoder()
            } catch (error: Throwable) {
                Failures.rethrowIfFatal(error)
                val note = synchronized(lock) { failureThrottle.onOccurrence(nowMs(clock)) }
                if (note != null) {
                    emit(
                        VideoHostEvent.ThreadFailure(
                            ModuleThread.CONTROL,
                            note,
                            Failures.describe(error),
                        ),
                    )
                }
            }
        }
    }

    /** Runs a task body inline for callers that are themselves control tasks. */
    private fun onControlInline(task: () -> Unit) {
        try {
            task()
        } catch (error: Throwable) {
            Failures.rethrowIfFatal(error)
            val note = synchronized(lock) { failureThrottle.onOccurrence(nowMs(clock)) }
            if (note != null) {
                emit(
                    VideoHostEvent.ThreadFailure(
                        ModuleThread.CONTROL,
                        note,
                        Failures.describe(error),
                    ),
                )
            }
        }
    }

    private fun scheduleRecreation(reason: String) {
        if (!running || recreationTask != null) return
        if (encoder == null) {
            // Already down: create one now unless a retry is already pending.
            if (settings != null && retryTask == null) createEncoder()
            return
        }
        // A result of zero or less means enough time has passed since the last recreation to
        // recreate immediately.
        val delayMs = RecreationLimiter.delayMs(nowMs(clock), lastRecreationAtMs)
        if (delayMs <= 0L) {
            recreate(reason)
            return
        }
        emit(VideoHostEvent.EncoderRecreationDelayed(delayMs))
        recreationTask = control.schedule(delayMs) {
            // Cleared before recreating so a failure inside recreate can schedule a new recreation
            // instead of being blocked by this finished task.
            recreationTask = null
            if (!running) return@schedule
            try {
                recreate(reason)
            } catch (error: Throwable) {
                Failures.rethrowIfFatal(error)
                val note = synchronized(lock) { failureThrottle.onOccurrence(nowMs(clock)) }
                if (note != null) {
                    emit(
                        VideoHostEvent.ThreadFailure(
                            ModuleThread.CONTROL,
                            note,
                            Failures.describe(error),
                        ),
                    )
                }
            }
        }
    }

    private fun recreate(reason: String) {
        // The recreation clock restarts when recreation actually starts, not at the original order.
        lastRecreationAtMs = nowMs(clock)
        releaseEncoder()
        // Set after the release and before creation so that createEncoder and onCreationFailed
        // treat this as a recreation.
        pendingRecreationReason = reason
        createEncoder()
    }

    /** Releases the encoder (if any) and every piece of state that referenced the old instance. */
    private fun releaseEncoder() {
        val current = encoder ?: return
        // The output is detached and liveId cleared before the codec is released. Callbacks still
        // in flight from the old instance then fail the id check, and nothing is left queued from
        // it.
        output.detachOutput()
        synchronized(lock) {
            liveId = 0
            gate.clear()
            health.onEncoderGone(nowMs(clock))
        }
        encoder = null
        encoderSettings = null
        encoderId = 0
        current.release()
    }

    // --- encoder instance ---

    /** True once [id] is no longer the live, callable encoder instance. */
    private fun isDead(id: Int): Boolean = synchronized(lock) { id != liveId || liveDead }

    /** Asks the live encoder for a key frame. */
    private fun askKeyFrame(source: KeyFrameRequestSource) {
        val current = encoder ?: return
        if (!running || isDead(encoderId)) return
        try {
            current.requestKeyFrame()
            emit(VideoHostEvent.KeyFrameRequested(source))
            if (source == KeyFrameRequestSource.ATTACH) {
                // Ask the compositor for a frame so the key frame is produced promptly at attach.
                output.redraw()
            }
        } catch (error: Throwable) {
            Failures.rethrowIfFatal(error)
            reportFailure(encoderId, Failures.describe(error))
        }
    }

    // --- events (callback threads) and failure containment ---

    private fun reportFailure(id: Int, detail: String) {
        // Only the first failure reported for an instance gets past this point. Setting liveDead
        // stops later reports from the same instance from ordering a second recreation.
        synchronized(lock) {
            if (!running || id != liveId || liveDead) return
            liveDead = true
        }
        onControl {
            // Re-checked on the control stage: only the current instance may trigger recreation.
            if (!running || encoderId != id) return@onControl
            emit(VideoHostEvent.EncoderFailed(detail))
            scheduleRecreation("encoder failure")
        }
    }

    private inner class InstanceEvents(private val id: Int) : EncoderEvents {
        /**
         * Kept per instance, so a new encoder's first parameter sets are always forwarded even
         * when identical to the old ones.
         */
        private var lastParameterSets: ByteArray? = null

        override fun onParameterSets(annexB: ByteArray) {
            // Empty or repeated parameter sets are ignored.
            if (annexB.isEmpty()) return
            synchronized(lock) {
                // The id is checked before lastParameterSets is updated, so a stale instance
                // cannot record sets.
                if (id != liveId) return
                if (annexB.contentEquals(lastParameterSets)) return
                lastParameterSets = annexB
                gate.onParameterSets(annexB)
            }
            emit(VideoHostEvent.EncoderParameterSets(sizeBytes = annexB.size))
        }

        override fun onAccessUnit(data: ByteArray, keyFrame: Boolean) {
            if (data.isEmpty()) return
            val now = nowMs(clock)
            val outcome: EncodedGate.Outcome
            val wantsKeyFrame: Boolean
            val discarded: Long
            var overflowNote = false
            synchronized(lock) {
                if (id != liveId) return
                health.onEncoderOutput(now)
                // A unit counts as a key frame when either the codec flag or the NAL scan in the
                // data says so.
                outcome = gate.onAccessUnit(data, keyFrame || AnnexB.isKeyFrame(data))
                // A resync is requested only when the gate wants one and the internal limiter
                // allows it. This keeps an overflowing queue from flooding the encoder with
                // requests.
                wantsKeyFrame = outcome.wantsKeyFrame && limiter.allowInternalRequest(now)
                // Read under the lock so the reported count matches the overflow that triggered
                // the report.
                discarded = gate.discardedForOverflow
                if (outcome.overflow && overflowThrottle.onOccurrence(now) != null) {
                    overflowNote = true
                }
            }
            // Effects run outside the lock.
            if (overflowNote) emit(VideoHostEvent.EncodedQueueOverflow(discarded))
            if (outcome == EncodedGate.Outcome.DROPPED_NO_PARAMETER_SETS) {
                emit(VideoHostEvent.KeyFrameWithoutParameterSets)
            }
            if (wantsKeyFrame) onControl { askKeyFrame(KeyFrameRequestSource.QUEUE_RESYNC) }
            if (outcome.queued) {
                // A failing availability callback is swallowed so the codec callback thread keeps
                // delivering.
                try {
                    onAccessUnitAvailable()
                } catch (error: Throwable) {
                    Failures.rethrowIfFatal(error)
                }
            }
        }

        override fun onError(detail: String) {
            reportFailure(id, detail)
        }
    }

    // --- teardown ---

    /** Phase one: flip the running latch and schedule cancellation of every pending task. */
    fun beginStop() {
        // The latch is flipped first so that new orders and callbacks stop at once. Task fields
        // belong to the control stage, so cancellation runs there.
        running = false
        control.execute {
            retryTask?.cancel()
            retryTask = null
            recreationTask?.cancel()
            recreationTask = null
        }
    }

    /** Phase two: release the encoder on the control task, then shut the control stage down. */
    fun finishStop() {
        // Set again so that finishStop also works without a prior beginStop.
        running = false
        // Waits up to 1000 ms for the control stage to release the encoder. The stop proceeds
        // either way.
        val released = control.await(Timing.WORKER_STOP_WAIT_MS) { releaseEncoder() }
        control.shutdown()
        // The queue is cleared after shutdown so that no unit delivered during release stays
        // pollable.
        synchronized(lock) { gate.clear() }
        if (!released) {
            // Cleanup outlived its budget: the stop still finishes, but the timeout is reported.
            emit(VideoHostEvent.ShutdownTimedOut(ModuleThread.CONTROL))
        }
    }

    // --- periodic health ---

    /** Snapshot of the encoder stage's health. */
    class Health(
        val silenceMs: Long,
        val sinceLastDeliveredMs: Long,
        val discardedUnits: Long,
        val canvasKnown: Boolean,
        val encoderPresent: Boolean,
    )

    fun health(): Health {
        val now = nowMs(clock)
        /**
         * Every value is read under one lock so the snapshot is consistent.
         */
        synchronized(lock) {
            return Health(
                silenceMs = health.silenceMs(now, running),
                sinceLastDeliveredMs = health.sinceDeliveredMs(now),
                discardedUnits = gate.discardedForOverflow,
                canvasKnown = health.canvasKnown,
                encoderPresent = health.encoderPresent,
            )
        }
    }
}
