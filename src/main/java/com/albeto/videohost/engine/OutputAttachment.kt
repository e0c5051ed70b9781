package com.albeto.videohost.engine

/** Lifecycle of the output surface as seen by the engine. */
interface OutputAttachment {
  /**
   * Binds the encoder input target as the destination, sized width by height.
   */
  fun attachOutput(target: EncoderInputTarget, width: Int, height: Int): Boolean

  fun detachOutput(): Boolean

  /** Requests a repaint. */
  fun redraw()
}
