package br.com.albeto.accessory.music

import android.media.audiofx.Visualizer
import kotlin.math.min

/**
 * Audio source reading the device's output mix through [android.media.audiofx.Visualizer]
 * (session 0 = output mix), with scaling as played.
 *
 * Captures arrive through the data-capture listener. [poll] reads the waveform synchronously
 * instead; once a poll succeeds, the listener's captures are ignored unless polling has broken.
 */
class VisualizerTap {
    class Wave(val samples: ShortArray, val sampleRate: Int)

    private val lock = Any()
    private val queue = ArrayDeque<Wave>()

    @Volatile
    private var visualizer: Visualizer? = null

    /** Capture size of the started Visualizer; 0 stops [poll] from running before [start]. */
    @Volatile
    var captureSize = 0
        private set

    @Volatile
    private var sampleRate = 48_000
    private var pollBuffer = ByteArray(0)

    /** Set once a poll succeeds; the listener's captures are then ignored unless polling broke. */
    @Volatile
    private var polling = false

    /** Consecutive [poll] failures; from [MAX_POLL_FAILURES] on, polling stays off until the next [start]. */
    private var pollFailures = 0

    @Volatile
    private var pollBroken = false

    /** Starts capturing; returns null on success (or if already started), else the error. */
    fun start(): String? {
        if (visualizer != null) return null // already started
        return runCatching {
            var candidate: Visualizer? = null // released if a later step throws
            try {
                candidate = Visualizer(0) // 0 = output mix
                candidate.enabled = false
                // setCaptureSize is only allowed while the Visualizer is disabled, hence the
                // disable above. Index 1 of the range is the largest size.
                candidate.captureSize = min(MAX_CAPTURE_SIZE, Visualizer.getCaptureSizeRange()[1])
                // scaling-as-played: the captured levels follow the playback volume.
                candidate.scalingMode = Visualizer.SCALING_MODE_AS_PLAYED
                // samplingRate is in milliHertz; dividing by 1000 gives Hz, and a zero result
                // falls back to 48 kHz.
                val defaultRate = (candidate.samplingRate / 1000).takeIf { it > 0 } ?: 48_000
                sampleRate = defaultRate
                // Also in milliHertz; the listener is registered at this fastest rate.
                val rateMilliHz = Visualizer.getMaxCaptureRate()
                val listener = object : Visualizer.OnDataCaptureListener {
                    override fun onWaveFormDataCapture(vis: Visualizer, waveform: ByteArray?, samplingRate: Int) {
                        // Once a poll succeeds, listener captures would duplicate the polled ones,
                        // so they are dropped until polling breaks.
                        if (waveform == null || (polling && !pollBroken)) return // poll() owns the stream
                        offer(
                            Wave(
                                VisualizerPcm.fromWaveform(waveform),
                                (samplingRate / 1000).takeIf { it > 0 } ?: defaultRate,
                            ),
                        )
                    }

                    override fun onFftDataCapture(vis: Visualizer, fft: ByteArray?, samplingRate: Int) = Unit
                }
                // waveform only, no fft capture
                val status = candidate.setDataCaptureListener(listener, rateMilliHz, true, false)
                // A failed check throws, the catch below releases the candidate, and start()
                // returns the message.
                check(status == Visualizer.SUCCESS) { "listener status $status" }
                val enableStatus = candidate.setEnabled(true)
                check(enableStatus == Visualizer.SUCCESS) { "enable status $enableStatus" }
                // Read back from the instance rather than taken from the requested value.
                captureSize = candidate.captureSize
                // Reset so a restart tries polling again, even after an earlier session broke it.
                polling = false
                pollBroken = false
                pollFailures = 0
                visualizer = candidate // publish last: poll() reads this volatile field
                MusicLog.i(
                    "visualizer started: $captureSize samples at $defaultRate Hz, " +
                        "${rateMilliHz / 1000} Hz updates (polled faster when possible), scaling as played",
                )
            } catch (t: Throwable) {
                // Release errors are swallowed so the original failure is the one reported.
                runCatching { candidate?.release() }
                throw t
            }
        }.exceptionOrNull()?.let { "${it.javaClass.simpleName}: ${it.message}" }
    }

    /**
     * Reads the waveform synchronously and queues it. After [MAX_POLL_FAILURES] failed reads in
     * a row, polling stays off until the next [start].
     */
    fun poll(): Boolean {
        val vis = visualizer
        if (vis == null) return false
        if (pollBroken) return false
        if (captureSize <= 0) return false
        // Reallocated only when the capture size changes; otherwise the same buffer is reused.
        if (pollBuffer.size != captureSize) pollBuffer = ByteArray(captureSize)
        val ok = try {
            vis.getWaveForm(pollBuffer) == Visualizer.SUCCESS
        } catch (t: Throwable) {
            // A throwing read counts as a failure, like a non-SUCCESS status.
            false
        }
        if (visualizer != vis) return false // release() ran while reading
        if (!ok) {
            // Needs MAX_POLL_FAILURES failures in a row; any success resets the count to zero.
            if (++pollFailures >= MAX_POLL_FAILURES) {
                pollBroken = true
                MusicLog.w("visualizer polling unavailable: staying on the 20 Hz updates")
            }
            return false
        }
        pollFailures = 0
        polling = true
        // Tagged with the rate read in start(), because polling gets no per-capture rate.
        offer(Wave(VisualizerPcm.fromWaveform(pollBuffer), sampleRate))
        return true
    }

    /**
     * Called from both the listener and poll(), so the queue is guarded by the lock.
     */
    private fun offer(wave: Wave) = synchronized(lock) {
        queue += wave
        while (queue.size > MAX_QUEUED) queue.removeFirst() // drop the oldest captures
    }

    /** Everything captured since the last drain (oldest first). */
    fun drain(): List<Wave> = synchronized(lock) {
        // Copying and clearing under one lock means no capture is lost or returned twice.
        if (queue.isEmpty()) emptyList() else queue.toList().also { queue.clear() }
    }

    fun release() {
        val vis = visualizer // cleared first so a racing poll() discards its read
        visualizer = null
        runCatching { vis?.enabled = false }
        runCatching { vis?.release() }
        // A drain after release returns nothing left over from this session.
        synchronized(lock) { queue.clear() }
    }

    private companion object {
        /** Upper bound on the requested capture size. */
        const val MAX_CAPTURE_SIZE = 1024

        /** Queued captures beyond this drop oldest-first. */
        const val MAX_QUEUED = 40

        /** Consecutive failed polls until polling stays off. */
        const val MAX_POLL_FAILURES = 5
    }
}
