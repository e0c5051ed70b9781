/*
 * Pairs an encoded access unit's bytes with a key-frame flag.
 */
package com.albeto.bikelink.video

class VideoFrame(
  val accessUnit: ByteArray,
  val isKeyFrame: Boolean,
)
