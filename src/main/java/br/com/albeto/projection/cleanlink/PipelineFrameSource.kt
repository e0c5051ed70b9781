package br.com.albeto.projection.cleanlink

import com.albeto.bikelink.video.StreamParameters
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicLong

/**
 * The [LinkFrameSource] for the own pipeline.
 *
 * [configure] passes every new set of parameters to the canvas listener before
 * configuring the video; [requestKeyFrame] attaches the video on the first request of
 * a stream and rate-limits later key frame requests; [poll] returns encoded frames.
 */
class PipelineFrameSource(
    private val video: EncodedVideo,
    private val worker: Executor,
    private val onCanvas: (StreamParameters) -> Unit,
    private val nowMs: () -> Long,
) : LinkFrameSource {

    private val delivered = AtomicLong()

    @Volatile
    private var lastDeliveredAtMs = NEVER

    /**
     * Whether the next key frame request opens the stream instead of repairing it.
     *
     * While the stream is fresh, the first request attaches the video; every later
     * request asks for a key frame and passes through the rate floor.
     */
    private var freshStream = true

    private var lastKeyFrameRequestMs = NEVER

    override val framesDelivered: Long get() = delivered.get()

    override fun msSinceLastFrame(): Long {
        val last = lastDeliveredAtMs
        return if (last == NEVER) Long.MAX_VALUE else (nowMs() - last).coerceAtLeast(0)
    }

    /**
     * Counts observed pulls as a sign of life: refreshes the last delivery time,
     * but only once a first frame has been delivered.
     */
    fun notePullsObserved() {
        // Until a first frame arrives the age must stay Long.MAX_VALUE, so pulls alone never make
        // a silent source look alive.
        if (lastDeliveredAtMs != NEVER) lastDeliveredAtMs = nowMs()
    }

    override fun configure(parameters: StreamParameters) {
        worker.execute {
            onCanvas(parameters)
            video.configure(parameters.width, parameters.height)
        }
    }

    override fun requestKeyFrame() {
        val now = nowMs()
        // The first request after construction or stop attaches the video instead of asking for a
        // key frame. It also starts the rate floor window.
        if (freshStream) {
            freshStream = false
            lastKeyFrameRequestMs = now
            worker.execute { video.attach() }
            return
        }
        val last = lastKeyFrameRequestMs
        // Requests closer than KEY_FRAME_MIN_INTERVAL_MS to the previous one are dropped, not
        // queued. After a request at 5000 ms, the next passes at 6000 ms at the earliest.
        if (last != NEVER && now - last < KEY_FRAME_MIN_INTERVAL_MS) return
        lastKeyFrameRequestMs = now
        worker.execute { video.requestKeyFrame() }
    }

    override fun poll(): ByteArray? {
        val frame = video.poll() ?: return null
        delivered.incrementAndGet()
        lastDeliveredAtMs = nowMs()
        return frame
    }

    override fun stop() {
        // Rearms the attach-on-first-request path for the next stream, while the frame count and
        // last delivery time are kept.
        freshStream = true
        lastKeyFrameRequestMs = NEVER
    }

    companion object {
        private const val NEVER = Long.MIN_VALUE

        /** The least time between two key frame requests after the first. */
        const val KEY_FRAME_MIN_INTERVAL_MS = 1000L
    }
}
