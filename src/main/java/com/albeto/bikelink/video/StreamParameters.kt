/*
 * Stream settings: canvas and coded sizes, frame rate, bitrate, key-frame interval, profile and
 * top inset.
 */
package com.albeto.bikelink.video

data class StreamParameters(
  val canvasWidth: Int,
  val canvasHeight: Int,
  val width: Int,
  val height: Int,
  val frameRate: Int,
  val bitrateBps: Int,
  val keyFrameIntervalSeconds: Int,
  val profile: VideoProfile,
  val topInsetPx: Int = 0,
)
