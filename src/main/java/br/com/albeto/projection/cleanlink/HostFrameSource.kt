/*
 * Adapts a CleanEncodedVideo stream to LinkFrameSource. configure hands the parameters to the
 * canvas listener and then to the stream, both on the worker, while poll, requestKeyFrame and stop
 * call the video directly on the caller's thread. Each non-null poll increments the counter and
 * stamps the delivery time that msSinceLastFrame reads.
 */
package br.com.albeto.projection.cleanlink

import br.com.albeto.projection.cleanvideo.CleanEncodedVideo
import com.albeto.bikelink.video.StreamParameters
import com.albeto.videohost.StreamProfile
import com.albeto.videohost.StreamSettings
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicLong

/**
 * The [LinkFrameSource] for the own stream host.
 *
 * [configure] passes every new set of parameters to the canvas listener ([onCanvas])
 * before the stream itself is configured.
 */
class HostFrameSource(
    private val video: CleanEncodedVideo,
    private val worker: Executor,
    private val onCanvas: (StreamParameters) -> Unit,
    private val nowMs: () -> Long,
) : LinkFrameSource {

    private val delivered = AtomicLong()

    /**
     * Volatile so that a read on another thread sees the latest stamp written by poll.
     */
    @Volatile
    private var lastDeliveredAtMs = NEVER

    override val framesDelivered: Long get() = delivered.get()

    override fun msSinceLastFrame(): Long {
        val last = lastDeliveredAtMs
        // The clamp keeps a backward clock step from giving a negative age: last 5000 and now 4990
        // yield 0, not -10.
        return if (last == NEVER) Long.MAX_VALUE else (nowMs() - last).coerceAtLeast(0)
    }

    override fun configure(parameters: StreamParameters) {
        worker.execute {
            // The canvas listener always sees the parameters before the stream is reconfigured;
            // both run later on the worker, so configure returns at once.
            onCanvas(parameters)
            video.configureStream(streamSettings(parameters))
        }
    }

    override fun requestKeyFrame() {
        video.requestStreamKeyFrame()
    }

    override fun poll(): ByteArray? {
        val frame = video.pollStream() ?: return null
        delivered.incrementAndGet()
        lastDeliveredAtMs = nowMs()
        return frame
    }

    override fun stop() {
        video.stopStream()
    }

    companion object {
        private const val NEVER = Long.MIN_VALUE

        /**
         * Copies each field across and matches the profile by its enum name through fromName.
         */
        fun streamSettings(p: StreamParameters): StreamSettings = StreamSettings(
            canvasWidth = p.canvasWidth,
            canvasHeight = p.canvasHeight,
            width = p.width,
            height = p.height,
            frameRate = p.frameRate,
            bitrateBps = p.bitrateBps,
            keyFrameIntervalSeconds = p.keyFrameIntervalSeconds,
            profile = StreamProfile.fromName(p.profile.name),
            topInsetPx = p.topInsetPx,
        )
    }
}
