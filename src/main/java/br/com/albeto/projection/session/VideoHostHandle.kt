package br.com.albeto.projection.session

import android.view.Surface

import br.com.albeto.projection.video.CanvasCapture

/**
 * The video host as the session sees it.
 */
interface VideoHostHandle {
  fun requestKeyframe(reason: String)
  fun configureBikeCanvas(w: Int, h: Int)
  fun refreshScreenMargins()

  /** Captures the canvas and hands the result to [cb]. */
  fun requestCanvasCapture(cb: (CanvasCapture?) -> Unit)
  fun reapplySessionConfig()

  /** Replaces the encoder with a fresh one; returns whether that happened. */
  fun recreateEncoder(cause: String): Boolean

  /** Milliseconds since the encoder last produced a frame. */
  fun msEncoderSilent(): Long

  /** Whether a bike canvas is configured. */
  fun hasBikeCanvas(): Boolean

  /** The decoder's input surface. */
  fun decoderInputSurface(): Surface?

  /** Maps a touch on the bike canvas to source pixels. */
  fun mapBikeTouchToSource(cx: Int, cy: Int): Pair<Int, Int>?

  /** Called when the phone starts feeding the bike. */
  fun onBikeDataStart()

  fun stop()

  /** Polls a frame, waiting up to [timeoutMs]. */
  fun pollFrame(timeoutMs: Long): ByteArray?
}
