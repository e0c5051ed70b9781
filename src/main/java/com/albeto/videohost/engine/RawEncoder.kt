package com.albeto.videohost.engine

import com.albeto.videohost.EncoderConfigLevel

/**
 * The encoder side of the mirrored codec: video encoder plus the
 * input target it renders to.
 */
interface RawEncoder {
  /** Configures the codec with the given level. */
  fun configure(settings: EncoderSettings, level: EncoderConfigLevel)

  /** The input target for the current encoder. */
  fun createInputTarget(): EncoderInputTarget?

  /** Starts callback delivery. */
  fun start(events: EncoderEvents)

  /** Describes the encoder's emitted format. */
  fun describeOutputFormat(): String?

  /** Requests an encoder-generated sync frame. */
  fun requestKeyFrame()

  /** Applies a bitrate change to the live encoder. */
  fun setBitrate(bitrateBps: Int)

  /**
   * Frees the encoder. The target from createInputTarget belongs to this encoder.
   */
  fun release()
}
