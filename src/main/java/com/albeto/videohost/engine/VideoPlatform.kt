package com.albeto.videohost.engine

/** The platform services required by the engine. */
interface VideoPlatform {
  val clock: MonotonicClock

  val decoderBackend: DecoderBackend

  val encoderBackend: EncoderBackend

  /** Creates a named worker runner. */
  fun newWorker(name: String, onUncaught: (Throwable) -> Unit): TaskRunner

  /** Creates the runner for a render backend. */
  fun newRenderRunner(onUncaught: (Throwable) -> Unit): TaskRunner

  /**
   * Each call creates a separate backend, which is freed with RenderBackend.release.
   */
  fun newRenderBackend(): RenderBackend
}
