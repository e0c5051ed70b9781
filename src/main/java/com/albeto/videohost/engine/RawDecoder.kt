package com.albeto.videohost.engine

/** A raw decoder the engine owns and drives. */
interface RawDecoder {
  /**
   * Directs decoded pictures to target. This is called before start.
   */
  fun configure(spec: DecoderSpec, target: DecoderOutputTarget)

  /** Starts callback delivery. */
  fun start(events: DecoderEvents)

  /** Enqueues a timestamped sample. */
  fun feed(data: ByteArray, presentationTimeUs: Long): FeedResult

  fun release()
}
