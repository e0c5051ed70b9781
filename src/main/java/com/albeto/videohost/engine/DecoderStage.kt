package com.albeto.videohost.engine

import com.albeto.videohost.CodecSide
import com.albeto.videohost.DecoderTroubleReason
import com.albeto.videohost.DropReason
import com.albeto.videohost.ModuleThread
import com.albeto.videohost.PictureSizeSource
import com.albeto.videohost.Size
import com.albeto.videohost.VideoHostEvent
import com.albeto.videohost.VideoInput
import com.albeto.videohost.logic.AnnexB
import com.albeto.videohost.logic.DecoderStartGate
import com.albeto.videohost.logic.MonotonicStamp
import com.albeto.videohost.logic.ParameterSets
import com.albeto.videohost.logic.RateWindow
import com.albeto.videohost.logic.ReportThrottle
import com.albeto.videohost.logic.SpsParser
import com.albeto.videohost.logic.StallMonitor
import com.albeto.videohost.logic.StallVerdict

import java.util.EnumMap

/**
 * Decoder side of the pipeline.
 *
 * Takes stream lifecycle, codec config and access units through [VideoInput]
 * and feeds them to a decoder that renders into the host's
 * [DecoderOutputTarget]. Inputs are queued and processed one item per task on
 * [worker]. The queue is bounded: once [HAND_OVER_CAP] units are waiting, the
 * whole backlog is discarded and the live decoder is released.
 *
 * Callbacks of a decoder instance carry its id; callbacks from a released
 * instance are ignored. A stall (as judged by [StallMonitor]) or repeated
 * feed/output errors release the instance and report
 * [VideoHostEvent.DecoderTrouble]; the next access unit creates a new
 * instance, paced by [DecoderStartGate].
 */
internal class DecoderStage(
    private val backend: DecoderBackend,
    private val worker: TaskRunner,
    private val clock: MonotonicClock,
    private val outputTarget: () -> DecoderOutputTarget?,
    private val fallbackSize: () -> Size,
    private val motorcycleGone: () -> Boolean,
    private val emit: (VideoHostEvent) -> Unit,
    private val onPictureDecoded: () -> Unit,
) : VideoInput {

    /** One queued piece of work for the worker. */
    internal sealed interface Item {
        class Start(
            val epoch: Int,
            val configIndex: Int,
        ) : Item

        object Stop : Item

        class Config(
            val annexB: ByteArray,
        ) : Item

        class Unit(
            val data: ByteArray,
        ) : Item

        /** Marks that the queued backlog was discarded. */
        object Overflow : Item
    }

    private val lock = Any()

    @Volatile
    private var running = true

    private val inbox = ArrayDeque<Item>()
    private var queuedUnits = 0

    private var parameterSets: ParameterSets? = null
    private var pictureSize: Size? = null
    private var liveDecoder: RawDecoder? = null

    /** Identity of the live instance; callbacks carrying another id are stale. */
    private var liveId = 0
    private var nextId = 1
    private val monitor = StallMonitor()
    private var rate = RateWindow()
    private var lastDecodedMs = 0L
    private var lastReceivedMs = 0L
    private var lastFedMs = 0L
    private var firstPictureSeen = false
    private var restartPosted = false
    /**
     * One throttle per reason or side, created on first use under [lock].
     */
    private val dropThrottles = EnumMap<DropReason, ReportThrottle>(DropReason::class.java)
    private val errorThrottles = EnumMap<CodecSide, ReportThrottle>(CodecSide::class.java)
    private val workerFailureThrottle = ReportThrottle()
    private val gate = DecoderStartGate()
    private var stamp = MonotonicStamp()
    private var startNanos = 0L
    private var outputErrors = 0
    private var feedErrors = 0
    private var droppedTotal = 0L

    // --- VideoInput: producer side ---------------------------------------------

    override fun onStreamStart(
        epoch: Int,
        configIndex: Int,
    ) {
        if (!running) return
        // A new stream discards everything queued for the previous one.
        post(Item.Start(epoch, configIndex), clearFirst = true)
    }

    override fun onCodecConfig(annexB: ByteArray) {
        if (!running) return
        // Config keeps its place behind the units already queued, so they are fed under the old
        // parameter sets first.
        post(Item.Config(annexB), clearFirst = false)
    }

    override fun onAccessUnit(
        data: ByteArray,
        arrivalNanos: Long,
        timestamp: Long,
    ) {
        val nowMs = clock.nowMs()
        // Recorded before any drop, so health() shows arrivals even while every unit is discarded.
        synchronized(lock) { lastReceivedMs = nowMs }
        if (!running) {
            drop(DropReason.NOT_RUNNING, nowMs)
            return
        }
        // Malformed units are dropped, never fed to the decoder.
        if (data.isEmpty() || !AnnexB.startsWithStartCode(data)) {
            drop(DropReason.MALFORMED, nowMs)
            return
        }
        val overflowed: Boolean
        synchronized(lock) {
            // Only Unit items count toward the cap. Start, Stop, Config and Overflow are never
            // discarded here.
            if (queuedUnits >= HAND_OVER_CAP) {
                // Backlog too deep: discard all queued units and mark the overflow.
                inbox.removeAll { it is Item.Unit }
                // The unit that hit the cap is not queued either; drop() below counts it. So 30
                // waiting units add 31 to droppedTotal.
                droppedTotal += queuedUnits
                queuedUnits = 0
                inbox.addLast(Item.Overflow)
                overflowed = true
            } else {
                inbox.addLast(Item.Unit(data))
                queuedUnits++
                overflowed = false
            }
        }
        if (overflowed) {
            drop(DropReason.HAND_OVER_FULL, nowMs)
        }
        // Each enqueue posts exactly one drain, which takes one item. Drains left over after items
        // were discarded find the inbox empty and return.
        worker.execute(::drain)
    }

    override fun onStreamStop() {
        if (!running) return
        post(Item.Stop, clearFirst = true)
    }

    /** Enqueue an item; with [clearFirst] everything queued before it is discarded. */
    private fun post(
        item: Item,
        clearFirst: Boolean,
    ) {
        synchronized(lock) {
            if (clearFirst) {
                droppedTotal += queuedUnits
                inbox.clear()
                queuedUnits = 0
            }
            inbox.addLast(item)
        }
        worker.execute(::drain)
    }

    // --- VideoInput: consumer side (worker) -------------------------------------

    /**
     * Take ONE item and process it. Every enqueue schedules one drain task.
     */
    internal fun drain() {
        val item: Item?
        synchronized(lock) {
            item = inbox.removeFirstOrNull()
            // queuedUnits must track Unit items in the inbox exactly, or the cap drifts.
            if (item is Item.Unit) queuedUnits--
        }
        if (item == null) return
        try {
            when (item) {
                is Item.Start -> {
                    releaseLive(keepParameters = false)
                    emit(VideoHostEvent.StreamStarted(item.epoch, item.configIndex))
                }
                is Item.Stop -> {
                    releaseLive(keepParameters = false)
                    emit(VideoHostEvent.StreamStopped)
                }
                is Item.Config -> handleConfig(item.annexB)
                is Item.Unit -> handleUnit(item.data)
                Item.Overflow -> {
                    // Only the decoder instance goes; the parameter sets are kept.
                    releaseLive(keepParameters = true)
                    emit(VideoHostEvent.DecoderTrouble(DecoderTroubleReason.HAND_OVER_OVERFLOW))
                }
            }
        } catch (t: Throwable) {
            // Non-fatal failures are reported (throttled) instead of escaping the worker.
            Failures.rethrowIfFatal(t)
            // occurrence is null while the throttle suppresses reports; the failure is then
            // swallowed silently.
            val occurrence =
                synchronized(lock) {
                    workerFailureThrottle.onOccurrence(clock.nowMs())
                }
            if (occurrence != null) {
                emit(
                    VideoHostEvent.ThreadFailure(
                        thread = ModuleThread.DECODER,
                        count = occurrence,
                        detail = Failures.describe(t),
                    ),
                )
            }
        }
    }

    private fun handleConfig(annexB: ByteArray) {
        if (!running) return
        val sets = ParameterSets.parse(annexB)
        if (sets == null) {
            emit(VideoHostEvent.ParameterSetsRejected("not an Annex-B stream with SPS and PPS (${annexB.size} bytes)"))
            return
        }
        val changed =
            synchronized(lock) {
                !sets.sameAs(parameterSets)
            }
        if (!changed) return
        // Any live instance was configured from the old parameter sets.
        releaseLive(keepParameters = false)
        val parsedSize = SpsParser.pictureSize(sets.sps)
        // Fall back to the announced size when the SPS gives none.
        val size = parsedSize ?: fallbackSize().takeIf(Size::isValid)
        synchronized(lock) {
            parameterSets = sets
            pictureSize = size
        }
        if (size != null) {
            val source =
                if (parsedSize != null) {
                    PictureSizeSource.PARAMETER_SETS
                } else {
                    PictureSizeSource.ANNOUNCED_FALLBACK
                }
            emit(VideoHostEvent.DecoderPictureSize(size.width, size.height, source))
        }
    }

    private fun handleUnit(data: ByteArray) {
        if (!running) {
            drop(DropReason.NOT_RUNNING, clock.nowMs())
            return
        }
        // A unit that finds no live decoder creates one. When creation is not possible the unit is
        // discarded, and the drop has already been counted and reported inside createDecoder.
        val decoder = synchronized(lock) { liveDecoder } ?: createDecoder() ?: return
        val fed =
            try {
                // The presentation time is in microseconds since this instance started. For
                // example, 33,000,000 ns after startNanos gives 33,000. Both stamp and startNanos
                // are reset per instance.
                decoder.feed(data, stamp.next((clock.nanoTime() - startNanos) / 1_000))
            } catch (t: Throwable) {
                Failures.rethrowIfFatal(t)
                onFeedError(t)
                return
            }
        val nowMs = clock.nowMs()
        when (fed) {
            FeedResult.FED -> {
                // feedErrors counts consecutive failures of both kinds. One busy result and two
                // exceptions reach the limit and report CODEC_ERRORS. It is touched only on the
                // worker, so it needs no lock.
                feedErrors = 0
                synchronized(lock) {
                    lastFedMs = nowMs
                    monitor.onInputFed(nowMs)
                }
            }

            FeedResult.NO_INPUT_BUFFER -> {
                // Repeated lack of input buffers counts as a jammed decoder.
                drop(DropReason.DECODER_BUSY, nowMs)
                feedErrors++
                if (feedErrors >= FEED_FAILURE_LIMIT) {
                    // Parameter sets are kept so the next unit can rebuild a decoder, subject to
                    // the gate.
                    releaseLive(keepParameters = true)
                    emit(VideoHostEvent.DecoderTrouble(DecoderTroubleReason.INPUT_JAMMED))
                }
            }

            FeedResult.TOO_LARGE -> {
                // Counted but not sent through drop(). This event is not throttled, and feedErrors
                // is left unchanged.
                synchronized(lock) { droppedTotal++ }
                emit(VideoHostEvent.AccessUnitTooLarge(data.size))
            }
        }
    }

    private fun onFeedError(t: Throwable) {
        val nowMs = clock.nowMs()
        drop(DropReason.DECODER_ERROR, nowMs)
        reportCodecError(CodecSide.INPUT, Failures.describe(t), nowMs)
        feedErrors++
        if (feedErrors >= FEED_FAILURE_LIMIT) {
            releaseLive(keepParameters = true)
            emit(VideoHostEvent.DecoderTrouble(DecoderTroubleReason.CODEC_ERRORS))
        }
    }

    /**
     * Build a decoder from the saved parameter sets, or return null after a
     * typed drop. Start attempts are paced by [gate].
     */
    private fun createDecoder(): RawDecoder? {
        val nowMs = clock.nowMs()
        val sets: ParameterSets?
        val size: Size?
        synchronized(lock) {
            sets = parameterSets
            size = pictureSize
        }
        if (sets == null) return dropped(DropReason.NO_PARAMETER_SETS, nowMs)
        if (size == null || !size.isValid) return dropped(DropReason.NO_PICTURE_SIZE, nowMs)
        val target = outputTarget()?.takeIf(DecoderOutputTarget::isValid) ?: return dropped(DropReason.NO_SURFACE, nowMs)
        if (!gate.mayAttempt(nowMs)) {
            return dropped(DropReason.WAITING_FOR_RETRY, nowMs)
        }
        // nextId, stamp and startNanos are only used on the worker, so they stay outside the lock.
        val id = nextId++
        synchronized(lock) {
            // liveId is set before the instance exists so callbacks it makes during creation are
            // accepted. Ids start at 1 and 0 means "none", so no InstanceEvents ever matches a
            // released stage.
            liveId = id
            restartPosted = false
            firstPictureSeen = false
            outputErrors = 0
            lastDecodedMs = 0L
            rate = RateWindow()
            monitor.onNewInstance()
        }
        feedErrors = 0
        stamp = MonotonicStamp()
        startNanos = clock.nanoTime()
        val spec =
            DecoderSpec(
                width = size.width,
                height = size.height,
                sps = sets.sps,
                pps = sets.pps,
                maxInputSize = Timing.DECODER_MAX_INPUT_SIZE,
            )
        val decoder =
            try {
                CodecCreation.createDecoder(backend, spec, target, InstanceEvents(id))
            } catch (t: Throwable) {
                Failures.rethrowIfFatal(t)
                // Nobody will call back for a decoder that never existed.
                synchronized(lock) { liveId = 0 }
                val failedAtMs = clock.nowMs()
                // The failure time is taken after the attempt, so the gate's wait starts from when
                // creation actually failed.
                val startFailure = gate.onFailure(failedAtMs)
                emit(
                    VideoHostEvent.DecoderStartFailed(
                        consecutiveFailures = startFailure.consecutiveFailures,
                        retryAfterMs = startFailure.waitMs,
                        detail = Failures.describe(t),
                    ),
                )
                if (startFailure.tellHost) {
                    emit(
                        VideoHostEvent.DecoderTrouble(
                            DecoderTroubleReason.START_FAILURES,
                            startFailure.consecutiveFailures,
                        ),
                    )
                }
                return dropped(DropReason.DECODER_START_FAILED, failedAtMs)
            }
        gate.onSuccess()
        synchronized(lock) { liveDecoder = decoder }
        emit(VideoHostEvent.DecoderStarted(width = size.width, height = size.height))
        return decoder
    }

    private fun dropped(
        reason: DropReason,
        nowMs: Long,
    ): RawDecoder? {
        drop(reason, nowMs)
        return null
    }

    /**
     * Release the live decoder. Without [keepParameters], the parameter sets
     * and picture size are forgotten too.
     */
    private fun releaseLive(keepParameters: Boolean) {
        val dying: RawDecoder?
        synchronized(lock) {
            dying = liveDecoder
            liveDecoder = null
            liveId = 0
            if (!keepParameters) {
                parameterSets = null
                pictureSize = null
            }
        }
        // Released after the lock is dropped. liveId is already 0, so anything the dying instance
        // reports is ignored.
        dying?.release()
    }

    /**
     * Release instance [id] if it is still live, keeping the parameter sets,
     * and report the trouble.
     */
    private fun restartForTrouble(
        id: Int,
        reason: DecoderTroubleReason,
    ) {
        val shouldRestart =
            synchronized(lock) {
                // Rechecked on the worker: between posting and running, the instance may have been
                // released or replaced, and a newer instance must not be torn down for an older
                // one's trouble.
                liveId == id && liveDecoder != null
            }
        if (shouldRestart && running) {
            releaseLive(keepParameters = true)
            emit(VideoHostEvent.DecoderTrouble(reason))
        }
    }

    private fun drop(
        reason: DropReason,
        nowMs: Long,
    ) {
        val occurrence =
            synchronized(lock) {
                droppedTotal++
                dropThrottles.getOrPut(reason, ::ReportThrottle).onOccurrence(nowMs)
            }
        if (occurrence != null) emit(VideoHostEvent.AccessUnitsDropped(reason, occurrence))
    }

    private fun reportCodecError(
        side: CodecSide,
        detail: String,
        nowMs: Long,
    ) {
        val occurrence =
            synchronized(lock) {
                errorThrottles.getOrPut(side, ::ReportThrottle).onOccurrence(nowMs)
            }
        if (occurrence != null) {
            emit(VideoHostEvent.DecoderCodecError(side, occurrence, detail))
        }
    }

    /** A failing [motorcycleGone] check counts as "not gone". */
    private fun isGone(): Boolean =
        try {
            // Called outside the lock so host code never runs while [lock] is held.
            motorcycleGone()
        } catch (t: Throwable) {
            Failures.rethrowIfFatal(t)
            false
        }

    /**
     * Stop accepting input; items already queued are still drained.
     */
    fun stopAccepting() {
        // Queued Start and Stop are still handled. Queued Config is ignored, and queued units are
        // dropped as NOT_RUNNING.
        running = false
    }

    fun shutdown() {
        running = false
        // Clear the queue and release the decoder on the worker itself.
        val settled =
            worker.await(SHUTDOWN_TIMEOUT_MS) {
                synchronized(lock) {
                    inbox.clear()
                    queuedUnits = 0
                }
                // Run as a worker task, so clearing and releasing cannot interleave with a drain
                // in progress.
                releaseLive(keepParameters = false)
            }
        worker.shutdown()
        // After a timeout the queue may not have been cleared or the decoder released.
        if (!settled) {
            emit(VideoHostEvent.ShutdownTimedOut(ModuleThread.DECODER))
        }
    }

    /**
     * Liveness snapshot, callable from any thread.
     */
    class Health(
        val lastDecodedMs: Long,
        val lastReceivedMs: Long,
        val lastFedMs: Long,
        val pictureSize: Size?,
        val droppedAccessUnits: Long,
    )

    fun health(): Health =
        synchronized(lock) {
            /**
             * Taken under the lock so all fields come from one consistent moment.
             */
            Health(lastDecodedMs, lastReceivedMs, lastFedMs, pictureSize, droppedTotal)
        }

    /**
     * Everything a live decoder reports, bound to one instance id.
     *
     * Callbacks from a released instance are ignored, and every shared write
     * happens under [lock].
     */
    private inner class InstanceEvents(
        private val id: Int,
    ) : DecoderEvents {
        override fun onPictureRendered() {
            val nowMs = clock.nowMs()
            var firstTime: Boolean
            var rateEvent: Double?
            synchronized(lock) {
                // Returning here also leaves the synchronized block, so stale callbacks change
                // nothing.
                if (id != liveId) return
                lastDecodedMs = nowMs
                monitor.onPicture(nowMs)
                // A rendered picture resets the output error count, so only consecutive errors
                // reach OUTPUT_FAILURE_LIMIT.
                outputErrors = 0
                firstTime = !firstPictureSeen
                firstPictureSeen = true
                // Non-null only when the rate window has a value to report.
                rateEvent = rate.onEvent(nowMs)
            }
            // A failing host callback must not stop the notifications below.
            try {
                // Called outside the lock so host code cannot block decoder callbacks or the
                // worker on [lock].
                onPictureDecoded()
            } catch (t: Throwable) {
                Failures.rethrowIfFatal(t)
            }
            if (firstTime) emit(VideoHostEvent.DecoderFirstPicture)
            rateEvent?.let { emit(VideoHostEvent.DecoderRate(it)) }
        }

        override fun onOutputFormat(
            width: Int,
            height: Int,
        ) {
            // Non-positive dimensions from the decoder are ignored and the current size is kept.
            if (width <= 0 || height <= 0) return
            val size = Size(width, height)
            synchronized(lock) {
                if (id != liveId) return
                // Only a changed size is recorded and reported.
                if (size == pictureSize) return
                pictureSize = size
            }
            emit(
                VideoHostEvent.DecoderPictureSize(
                    size.width,
                    size.height,
                    PictureSizeSource.DECODER_OUTPUT,
                ),
            )
        }

        override fun onOutputIdle() {
            // Evaluated before taking the lock, for the same reason as isGone.
            val gone = isGone()
            val nowMs = clock.nowMs()
            val evaluation =
                synchronized(lock) {
                    // restartPosted allows one restart request per instance; createDecoder clears
                    // it for the next one.
                    if (id != liveId || restartPosted) return
                    monitor.evaluate(nowMs, gone).also {
                        if (it.verdict == StallVerdict.RESTART) restartPosted = true
                    }
                }
            if (evaluation.reportSuppression) emit(VideoHostEvent.DecoderStallSuppressed)
            if (evaluation.verdict == StallVerdict.RESTART) {
                // Runs on the worker so the release is serialized with feeding. The callback
                // itself only marks restartPosted under the lock.
                worker.execute { restartForTrouble(id, DecoderTroubleReason.STALL) }
            }
        }

        override fun onOutputError(detail: String) {
            // After stopAccepting, output errors are neither counted nor reported.
            if (!running) return
            val nowMs = clock.nowMs()
            val shouldRestart =
                synchronized(lock) {
                    if (id != liveId || restartPosted) return
                    outputErrors++
                    (outputErrors >= OUTPUT_FAILURE_LIMIT).also { if (it) restartPosted = true }
                }
            reportCodecError(CodecSide.OUTPUT, detail, nowMs)
            if (shouldRestart) {
                worker.execute { restartForTrouble(id, DecoderTroubleReason.CODEC_ERRORS) }
            }
        }
    }

    internal companion object {
        /** Units allowed to wait in the queue before the backlog is discarded. */
        const val HAND_OVER_CAP = 30

        /** Consecutive feed failures before the decoder is recycled. */
        const val FEED_FAILURE_LIMIT = 3

        /** Consecutive decode errors before the decoder is recycled. */
        const val OUTPUT_FAILURE_LIMIT = 3

        /** How long shutdown waits for the worker. */
        const val SHUTDOWN_TIMEOUT_MS = 1_000L
    }
}
