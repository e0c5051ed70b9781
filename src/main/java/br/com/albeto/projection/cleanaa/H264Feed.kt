package br.com.albeto.projection.cleanaa

import com.albeto.aareceiver.AccessUnit
import com.albeto.aareceiver.CodecConfig

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * The one path from the car's video to the screen.
 *
 * Reading only queues; everything that touches a picture runs on a dedicated
 * thread, so a stuck codec cannot stall the reads. Pictures and input are timed
 * separately. The most pictures that can be waiting is fixed, and beyond that
 * the video is thrown away until the next key frame.
 */
class H264Feed(
    private val factory: H264DecoderFactory,
    private val log: (String) -> Unit,
    private val nowMs: () -> Long,
    /** How many pictures were just painted. */
    private val onPictures: (Int) -> Unit = {},
) : AaVideoFeed {
    // Unbounded; only pictures are capped, by pendingPictures.
    private val queue = LinkedBlockingQueue<Command>()
    // Raised before a picture is queued and lowered when the decoding thread takes it.
    private val pendingPictures = AtomicInteger()
    // Set by the reading thread on a drop. The decoding thread clears it and releases the decoder,
    // so decoding resumes only at a key frame.
    private val overflowed = AtomicBoolean()
    private val lastInputMs = AtomicLong(NEVER)
    private val lastPictureMs = AtomicLong(NEVER)
    private val shown = AtomicLong()

    @Volatile
    private var running = false
    // Guarded by the monitor that start() and close() share.
    private var thread: Thread? = null

    // Touched only by the decoding thread.
    private var decoder: H264Decoder? = null
    private var parameters: ByteArray? = null
    // Set again by every release. A new decoder's first unit must be a key frame.
    private var waitingForKeyFrame = true
    // 0 means no wait. After a failure it holds the earliest time a new decoder may be made.
    private var retryAtMs = 0L

    val picturesShown: Long get() = shown.get()

    @Synchronized
    override fun start() {
        if (running) return
        running = true
        thread = Thread({ work() }, "aa-clean-decoder").apply { isDaemon = true; start() }
    }

    @Synchronized
    override fun close() {
        // work() sees this within IDLE_POLL_MS once its current command ends. The join waits at
        // most 2000 ms.
        running = false
        val t = thread ?: return
        thread = null
        // Never joins itself: that would only wait out the whole join.
        if (t !== Thread.currentThread()) {
            try {
                t.join(CLOSE_JOIN_MS)
            } catch (_: InterruptedException) {
                // Keeps the interrupt for the caller.
                Thread.currentThread().interrupt()
            }
        }
    }

    override fun resetClocks() {
        lastInputMs.set(NEVER)
        lastPictureMs.set(NEVER)
    }

    override fun msWithoutPicture(): Long = since(lastPictureMs.get())
    override fun msWithoutInput(): Long = since(lastInputMs.get())

    // NEVER reads as Long.MAX_VALUE, and a clock that steps back gives 0.
    private fun since(at: Long): Long = if (at == NEVER) Long.MAX_VALUE else (nowMs() - at).coerceAtLeast(0)

    // --- the reading thread: only ever hands the bytes over ------------------

    override fun onStreamStart(epoch: Int, configIndex: Int) {
        queue.add(StreamStart)
    }

    override fun onCodecConfig(config: CodecConfig) {
        lastInputMs.set(nowMs())
        queue.add(Parameters(config.annexB))
    }

    override fun onAccessUnit(unit: AccessUnit) {
        lastInputMs.set(nowMs())
        if (pendingPictures.get() >= MAX_PENDING_PICTURES) {
            // Too far behind: throw the video away and wait for a key frame.
            overflowed.set(true)
            // The dropped unit is neither queued nor counted. The drop is logged on the decoding
            // thread.
            return
        }
        pendingPictures.incrementAndGet()
        queue.add(Picture(unit))
    }

    override fun onStreamStop() {
        queue.add(StreamStop)
    }

    // --- the decoding thread --------------------------------------------------

    private fun work() {
        try {
            while (running) {
                val command = try {
                    // The timeout lets running be rechecked every 10 ms when nothing arrives.
                    queue.poll(IDLE_POLL_MS, TimeUnit.MILLISECONDS)
                } catch (_: InterruptedException) {
                    return
                }
                // Handled before the command, so the picture taken next must be a key frame.
                if (overflowed.getAndSet(false)) {
                    log("[AA] decoder fell behind: video dropped, waiting for the next key frame")
                    releaseDecoder()
                }
                when (command) {
                    StreamStart, StreamStop -> {
                        releaseDecoder()
                        // With no parameters, every picture is dropped until a new config arrives.
                        parameters = null
                    }
                    is Parameters -> {
                        releaseDecoder()
                        parameters = command.annexB
                        // New parameters lift the wait after a failure, so the next key frame
                        // makes a decoder at once.
                        retryAtMs = 0
                    }
                    is Picture -> {
                        // Lowered even when decode() drops the picture.
                        pendingPictures.decrementAndGet()
                        decode(command.unit)
                    }
                    null -> Unit
                }
                // Runs after each command and each idle poll, so ready pictures show even without
                // input.
                showReady()
            }
        } finally {
            // Runs however the loop ends, including by interrupt.
            releaseDecoder()
        }
    }

    private fun decode(unit: AccessUnit) {
        val parameters = parameters ?: return
        if (waitingForKeyFrame && !unit.isKeyFrame) return
        try {
            val codec = decoder
            if (codec == null) {
                // Inside the wait even a key frame is dropped. waitingForKeyFrame stays true, so a
                // later key frame retries.
                if (nowMs() < retryAtMs) return
                val fresh = factory.create()
                // Stored before queueing, so a failure below releases this decoder.
                decoder = fresh
                // A new decoder always gets the parameters first, at time 0.
                queueAll(fresh, parameters, presentationUs = 0, isConfig = true)
                // Nanoseconds to microseconds: 2_000_000_000 ns gives 2_000_000 us.
                queueAll(fresh, unit.data, unit.arrivalNanos / 1000, isConfig = false)
            } else {
                queueAll(codec, unit.data, unit.arrivalNanos / 1000, isConfig = false)
            }
            // Also reached when queueAll gave up because the feed is closing.
            waitingForKeyFrame = false
        } catch (e: Exception) {
            log("[AA] decoder failed (${e.javaClass.simpleName}): a new one starts at the next key frame")
            releaseDecoder()
            retryAtMs = nowMs() + RETRY_AFTER_FAILURE_MS
        }
    }

    /**
     * Queue the bytes. While the decoder has no room, the pictures that are ready
     * are painted and the queue retried, so nothing goes missing.
     */
    private fun queueAll(target: H264Decoder, data: ByteArray, presentationUs: Long, isConfig: Boolean) {
        var refusals = 0
        // The same bytes are retried. After 200 refusals error() throws, and decode() releases the
        // decoder.
        while (!target.queue(data, presentationUs, isConfig)) {
            pictures(target.renderReady())
            // On close the bytes are dropped rather than retried.
            if (!running) return
            refusals += 1
            if (refusals >= MAX_QUEUE_REFUSALS) {
                // A decoder that keeps taking no input is given up on rather than
                // spinning here forever.
                error("decoder takes no input")
            }
        }
    }

    private fun showReady() {
        val target = decoder ?: return
        try {
            pictures(target.renderReady())
        } catch (e: Exception) {
            log("[AA] decoder failed while showing (${e.javaClass.simpleName}): a new one starts at the next key frame")
            releaseDecoder()
            retryAtMs = nowMs() + RETRY_AFTER_FAILURE_MS
        }
    }

    private fun pictures(rendered: Int) {
        if (rendered > 0) {
            lastPictureMs.set(nowMs())
            // Counted before the listener runs, so a failing listener loses no count.
            shown.addAndGet(rendered.toLong())
            try {
                onPictures(rendered)
            } catch (_: Exception) {
                // A failing listener must never stop a picture from showing, least
                // of all by unwinding the thread that decodes.
            }
        }
    }

    private fun releaseDecoder() {
        val current = decoder
        // Cleared before release(), so a release that throws still leaves no decoder.
        decoder = null
        waitingForKeyFrame = true
        if (current != null) {
            try {
                current.release()
            } catch (_: Exception) {
                // The codec that died is allowed to finish dying.
            }
        }
    }

    private sealed interface Command
    private object StreamStart : Command
    private object StreamStop : Command
    private class Parameters(val annexB: ByteArray) : Command
    private class Picture(val unit: AccessUnit) : Command

    companion object {
        /** Pictures that may wait between the reads and the decoder. */
        const val MAX_PENDING_PICTURES = 240

        private const val MAX_QUEUE_REFUSALS = 200

        private const val NEVER = Long.MIN_VALUE
        private const val IDLE_POLL_MS = 10L
        private const val RETRY_AFTER_FAILURE_MS = 500L
        private const val CLOSE_JOIN_MS = 2000L
    }
}
