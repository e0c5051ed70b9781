/*
 * Holds fixed timing and size limits as constants; duration suffixes give the unit, microseconds
 * for the encoder repeat and milliseconds elsewhere.
 */
package com.albeto.videohost.engine

/** Lifecycle and pacing constants. */
object Timing {
  const val ENCODER_REPEAT_PREVIOUS_FRAME_US = 900000L

  const val COMPOSITOR_WAIT_MS = 1000L

  const val COMPOSITOR_START_TIMEOUT_MS = 2000L

  const val WORKER_STOP_WAIT_MS = 1000L

  const val CONSECUTIVE_CODEC_ERRORS_LIMIT = 3

  const val DECODER_MAX_INPUT_SIZE = 2 * 1024 * 1024

  const val DECODER_HAND_OVER_CAPACITY = 30
}
