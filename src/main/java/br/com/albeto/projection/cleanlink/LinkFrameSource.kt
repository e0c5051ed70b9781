package br.com.albeto.projection.cleanlink

import com.albeto.bikelink.video.FrameSource

/**
 * What the session loop drives, regardless of which host feeds the link.
 *
 * Implementations: [PipelineFrameSource] — own pipeline; [HostFrameSource] — own stream host.
 */
interface LinkFrameSource : FrameSource {

    /** Frames returned by [poll] so far. */
    val framesDelivered: Long

    /**
     * Milliseconds since the last frame [poll] returned, or [Long.MAX_VALUE]
     * before the first.
     */
    fun msSinceLastFrame(): Long
}
