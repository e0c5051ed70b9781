package com.albeto.videohost.engine

import com.albeto.videohost.PixelRect
import com.albeto.videohost.logic.SampledRegion

/**
 * The render side: the rendering context plus the quad pipeline.
 */
interface RenderBackend {
  /** Creates the decoder output target for an input of the given size. */
  fun initialise(
    inputWidth: Int,
    inputHeight: Int,
    onPictureAvailable: () -> Unit,
  ): DecoderOutputTarget

  /**
   * Later frames render into target until detachOutput is called.
   */
  fun attachOutput(target: EncoderInputTarget)

  /** Releases the output target. */
  fun detachOutput()

  /**
   * Updates the input size given to initialise when the source dimensions change.
   */
  fun setInputBufferSize(width: Int, height: Int)

  /** Clears and prepares the output canvas. */
  fun beginFrame(canvasWidth: Int, canvasHeight: Int, rgb: Int)

  /** Latches one received decoder picture. */
  fun latchPicture()

  /** Draws a sampled region into the picture rectangle, clipped to [clip]. */
  fun drawPicture(region: SampledRegion?, picture: PixelRect, clip: PixelRect)

  /**
   * Submits the canvas stamped with the given time in nanoseconds.
   */
  fun present(presentationTimeNanos: Long)

  /** Reads the attached canvas. */
  fun readPixels(width: Int, height: Int): ByteArray?

  fun release()
}
