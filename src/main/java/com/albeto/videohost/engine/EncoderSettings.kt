package com.albeto.videohost.engine

import com.albeto.videohost.StreamProfile

/**
 * What the encoder must produce for one stream. [keyFrameIntervalSeconds]
 * is the GOP length.
 *
 * [repeatPreviousFrameAfterUs]: resubmit the previous frame if nothing
 * arrived within this interval.
 */
data class EncoderSettings(
    val width: Int,
    val height: Int,
    val frameRate: Int,
    val bitrateBps: Int,
    val keyFrameIntervalSeconds: Int,
    val profile: StreamProfile,
    val repeatPreviousFrameAfterUs: Long,
)
