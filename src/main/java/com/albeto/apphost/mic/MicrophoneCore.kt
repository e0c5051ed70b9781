package com.albeto.apphost.mic

import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * The host-neutral microphone pump: owns the [MicRecorder] device capture,
 * the capture → bounded-queue → sender pipeline, and the recorder lifecycle.
 *
 * The read thread only reads the device and offers complete blocks to a
 * small bounded queue; when the queue is full the new block is dropped and
 * counted, so a stalled sink never backs up the device reads. A dedicated
 * send thread drains the queue into the [MicrophoneAudioSink]. On stop the
 * sender is interrupted and the queue cleared.
 *
 * [open] and [close] are idempotent and safe to call from any thread. A
 * capture's teardown releases the recorder and clears the routing it set.
 * Repeated read failures end the capture with [MicStopReason.RECORDER_DEAD].
 * Events from [open] are delivered to the listener after the attempt,
 * outside the core's lock, and [MicEvent.Stopped] is the last event of a
 * capture.
 *
 * @param platform the injected OS/device/time boundary.
 * @param sink the sink this core delivers blocks into.
 * @param listener receives the core's events.
 */
class MicrophoneCore(
    private val platform: MicPlatform,
    private val sink: MicrophoneAudioSink,
    private val listener: (MicEvent) -> Unit,
    // Optional request for the microphone foreground type; a refusal (or a
    // failure) is reported as MicrophoneTypeRefused but does not stop the open.
    private val requestMicrophoneType: (() -> Boolean)? = null,
) {
    // One open capture: its recorder, whether this open touched routing, and
    // the reader/sender threads.
    private inner class Capture(
        private val recorder: MicRecorder,
        private val routingTouched: Boolean,
    ) {
        /**
         * Holds at most 24 blocks of 320 samples, i.e. 24 × 640 = 15,360 bytes of PCM, before new
         * blocks are dropped.
         */
        private val queue = ArrayBlockingQueue<Block>(QUEUE_CAPACITY)
        /**
         * A separate monitor, so counting on the read and send threads never contends with
         * open/close on the core lock.
         */
        private val counters = Any()
        private var sent = 0L
        private var dropped = 0L

        /**
         * Written by whichever thread stops the capture and read by both loops, so it must be
         * volatile.
         */
        @Volatile
        private var running = true

        private val reader = Thread({ readLoop() }, "apphost-mic-read").apply { isDaemon = true }
        private val sender = Thread({ sendLoop() }, "apphost-mic-send").apply { isDaemon = true }

        fun startThreads() {
            reader.start()
            sender.start()
        }

        private fun readLoop() {
            val samples = ShortArray(BLOCK_SAMPLES)
            var consecutiveFailures = 0
            while (running) {
                var filled = 0
                // Reads may return fewer samples than asked; the offset advances until one whole
                // block is filled.
                while (running && filled < samples.size) {
                    val read =
                        try {
                            recorder.read(samples, filled, samples.size - filled)
                        } catch (_: Exception) {
                            -1
                        }
                    // A read unblocked by stop can return anything; once stopped, the result is
                    // neither counted as a failure nor offered as a block.
                    if (!running) return
                    when {
                        // Exceptions count as failures too. Fifty in a row end the capture, and
                        // any positive read resets the run.
                        read < 0 -> {
                            consecutiveFailures += 1
                            if (consecutiveFailures >= MAX_READ_FAILURES) {
                                recorderDied()
                                return
                            }
                        }
                        // An empty read is neither a failure nor progress.
                        read == 0 -> Thread.yield()
                        else -> {
                            consecutiveFailures = 0
                            filled += read
                        }
                    }
                }
                // Reached only when running turned false mid-block. The partial block is discarded
                // and the outer loop exits.
                if (filled < samples.size) continue
                // Microseconds are taken when the block completes (2,500,000,000 ns → 2,500,000
                // µs). The bytes go into a new array, so the reused sample buffer can be
                // overwritten.
                val block = Block(platform.nanoTime() / 1_000, toLittleEndian(samples))
                // Non-blocking. When the queue is full the newest block is dropped, so the reader
                // never waits on the sink.
                if (!queue.offer(block)) countDrop()
            }
        }

        private fun sendLoop() {
            while (running) {
                val block =
                    try {
                        // The timeout rechecks running at least every 100 ms; the interrupt from
                        // shutDown ends the loop at once.
                        queue.poll(DRAIN_POLL_MS, TimeUnit.MILLISECONDS)
                    } catch (_: InterruptedException) {
                        return
                    }
                if (block == null) continue
                // A block taken after stop is discarded uncounted.
                if (!running) break
                val delivered =
                    try {
                        sink.sendMicrophoneAudio(block.timestampMicros, block.pcm, 0, block.pcm.size)
                    } catch (_: Exception) {
                        false
                    }
                // A delivery that finishes after stop is not counted, either way.
                if (!running) break
                if (delivered) countSent() else countDrop()
            }
        }

        // The two counters move on different threads; the listener hears
        // the first counts and every STATS_EVERY-th, and the terminal event
        // reads both in one snapshot.
        private fun countSent() {
            synchronized(counters) {
                // Once stopped nothing is counted or reported, so Stopped stays the last event.
                if (!running) return
                sent += 1
                val total = sent
                // Reports sent totals 1, 2, 250, 500, …; runs on the send thread.
                if (total <= 2 || total % STATS_EVERY == 0L) listener(MicEvent.BlocksSent(total))
            }
        }

        private fun countDrop() {
            synchronized(counters) {
                // Once stopped nothing is counted or reported, so Stopped stays the last event.
                if (!running) return
                dropped += 1
                val total = dropped
                // Reports drop totals 1, 250, 500, …; drops come from both the reader (queue full) and
                // the sender (sink refused).
                if (total == 1L || total % STATS_EVERY == 0L) listener(MicEvent.BlocksDropped(total))
            }
        }

        private fun recorderDied() {
            // Only the capture still installed as current tears itself down;
            // if a close already took it, that close owns the teardown.
            val ownDeadRecorder =
                synchronized(lock) {
                    if (current === this) {
                        current = null
                        true
                    } else {
                        false
                    }
                }
            // No join: this runs on the reader thread itself.
            if (ownDeadRecorder) shutDown(MicStopReason.RECORDER_DEAD, joinReader = false)
        }

        fun shutDown(
            reason: MicStopReason,
            joinReader: Boolean,
        ) {
            // Cleared before stopping the recorder, so the reader treats its unblocked read as the
            // end rather than a failure.
            running = false
            try {
                recorder.stop()
            } catch (_: Exception) {
                // The release below still runs.
            }
            // A caller close waits briefly for the reader to leave the
            // recorder; the reader itself cannot join its own thread.
            if (joinReader && Thread.currentThread() !== reader) {
                try {
                    // Waits at most 300 ms, then carries on regardless; an interrupt is
                    // re-asserted for the caller.
                    reader.join(READER_JOIN_TIMEOUT_MS)
                } catch (_: InterruptedException) {
                    Thread.currentThread().interrupt()
                }
            }
            // Wakes the sender out of its poll. Blocks still queued are discarded and never
            // counted.
            sender.interrupt()
            queue.clear()
            // Released after the reader join, so the reader has normally left read().
            releaseQuietly(recorder)
            if (routingTouched) clearRoutingQuietly()
            synchronized(counters) {
                listener(MicEvent.Stopped(reason, sent, dropped))
            }
        }
    }

    private class Block(val timestampMicros: Long, val pcm: ByteArray)

    private val lock = Any()
    private var current: Capture? = null

    /** `true` while a capture is open. (Thread-safe.) */
    fun isOpen(): Boolean = synchronized(lock) { current != null }

    /**
     * Begin capturing the microphone and pumping blocks into the sink.
     * Idempotent while a capture is open. Events are delivered to the
     * listener after the attempt, outside the lock, on the calling thread.
     *
     * @return `true` when capturing afterwards, `false` when the device
     *   would not open (the event says why).
     */
    fun open(
        noiseCancellation: Boolean,
        echoCancellation: Boolean,
    ): Boolean {
        // At most three events: MicrophoneTypeRefused, RoutingFailed, then Opened or OpenFailed.
        val events = ArrayList<MicEvent>(3)
        val opened = synchronized(lock) { openLocked(events, noiseCancellation, echoCancellation) }
        for (event in events) listener(event)
        return opened
    }

    private fun openLocked(
        events: MutableList<MicEvent>,
        noiseCancellation: Boolean,
        echoCancellation: Boolean,
    ): Boolean {
        // Already open: returns true and emits no events.
        if (current != null) return true

        val permitted =
            try {
                // A throwing permission check is treated as no permission.
                platform.hasRecordPermission()
            } catch (_: Exception) {
                false
            }
        if (!permitted) {
            events += MicEvent.OpenFailed(MicOpenFailure.PERMISSION_MISSING)
            return false
        }

        val request = requestMicrophoneType
        if (request != null) {
            val accepted =
                try {
                    request()
                } catch (_: Exception) {
                    false
                }
            // A refusal is reported, but the open goes on.
            if (!accepted) events += MicEvent.MicrophoneTypeRefused
        }

        // Stays PHONE when headset routing returns false or throws.
        var route = MicRoute.PHONE
        var routingTouched = false
        try {
            if (platform.routeToBluetoothHeadset()) {
                routingTouched = true
                route = MicRoute.BLUETOOTH_HEADSET
            }
        } catch (error: Exception) {
            // Routing may be partly applied; clear it on teardown.
            events += MicEvent.RoutingFailed(describe(error))
            // A failed routing call is not fatal. The route stays PHONE, but teardown still clears
            // routing.
            routingTouched = true
        }

        val recorder =
            try {
                platform.createRecorder(RECORDER_BUFFER_BYTES, noiseCancellation, echoCancellation)
            } catch (error: Exception) {
                // Every failure after routing undoes it, so a failed open leaves no routing
                // behind.
                if (routingTouched) clearRoutingQuietly()
                events += MicEvent.OpenFailed(MicOpenFailure.RECORDER_NOT_INITIALISED, describe(error))
                return false
            }
        if (!recorder.isInitialized()) {
            // An uninitialised recorder is still released.
            releaseQuietly(recorder)
            if (routingTouched) clearRoutingQuietly()
            events += MicEvent.OpenFailed(MicOpenFailure.RECORDER_NOT_INITIALISED)
            return false
        }
        try {
            recorder.start()
        } catch (error: Exception) {
            releaseQuietly(recorder)
            if (routingTouched) clearRoutingQuietly()
            events +=
                MicEvent.OpenFailed(
                    MicOpenFailure.START_FAILED,
                    describe(error),
                )
            return false
        }
        val capture = Capture(recorder, routingTouched)
        // Installed before the threads start, so an early recorderDied finds itself current and
        // tears itself down.
        current = capture
        capture.startThreads()
        events += MicEvent.Opened(route)
        return true
    }

    /**
     * Stop capturing and free the recorder. Idempotent; no-op when no
     * capture is open. The listener receives the terminal
     * [MicEvent.Stopped] after the recorder is released, outside the lock.
     */
    fun close() {
        val captured: Capture
        synchronized(lock) {
            // Taken and cleared under the lock, so exactly one of close or recorderDied runs
            // shutDown for a capture.
            captured = current ?: return
            current = null
        }
        captured.shutDown(MicStopReason.CLOSED, joinReader = true)
    }

    /** Alias of [close]. */
    fun release() = close()

    private fun releaseQuietly(recorder: MicRecorder) {
        try {
            recorder.release()
        } catch (_: Exception) {
        }
    }

    private fun clearRoutingQuietly() {
        try {
            platform.clearRouting()
        } catch (error: Exception) {
            listener(MicEvent.RoutingFailed(describe(error)))
        }
    }

    /**
     * A null message yields e.g. "IOException: no message".
     */
    private fun describe(error: Exception): String = "${error.javaClass.simpleName}: ${error.message ?: "no message"}"

    companion object {
        private const val QUEUE_CAPACITY = 24

        private const val BLOCK_SAMPLES = MicFormat.SAMPLES_PER_BLOCK

        /**
         * Four blocks' worth: 4 × 320 samples × 2 bytes.
         */
        private const val RECORDER_BUFFER_BYTES = MicFormat.MIN_RECORDER_BUFFER_BYTES

        private const val MAX_READ_FAILURES = MicFormat.MAX_CONSECUTIVE_READ_ERRORS

        private const val READER_JOIN_TIMEOUT_MS = 300L

        private const val DRAIN_POLL_MS = 100L

        private const val STATS_EVERY = MicFormat.REPORT_EVERY

        // Little-endian 16-bit PCM.
        fun toLittleEndian(samples: ShortArray): ByteArray {
            val bytes = ByteArray(samples.size * 2)
            for (i in samples.indices) {
                val value = samples[i].toInt()
                // Low byte first, e.g. 0x1234 → 0x34, 0x12 and -2 → 0xFE, 0xFF; the mask strips
                // sign extension.
                bytes[2 * i] = (value and 0xff).toByte()
                bytes[2 * i + 1] = (value shr 8 and 0xff).toByte()
            }
            return bytes
        }
    }
}
