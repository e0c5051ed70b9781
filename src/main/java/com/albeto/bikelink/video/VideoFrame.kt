package com.albeto.bikelink.video

internal class VideoFrame(
  val accessUnit: ByteArray,
  val isKeyFrame: Boolean,
)
