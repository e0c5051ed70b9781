package com.albeto.videohost

/**
 * Canvas size, output size and encoder settings for a stream, plus a top inset in pixels.
 */
data class StreamSettings(
    val canvasWidth: Int,
    val canvasHeight: Int,
    val width: Int,
    val height: Int,
    val frameRate: Int,
    val bitrateBps: Int,
    val keyFrameIntervalSeconds: Int,
    val profile: StreamProfile,
    val topInsetPx: Int = 0,
)
