package br.com.albeto.projection.cleanlink

/**
 * The encoder behind the default frame source, which polls it for frames instead of having frames
 * pushed to it.
 */
interface EncodedVideo {

  fun attach()

  /** Applies the stream size. */
  fun configure(width: Int, height: Int)

  /** Requests a key frame. */
  fun requestKeyFrame()

  /** Next encoded frame, or null when none is ready. */
  fun poll(): ByteArray?
}
