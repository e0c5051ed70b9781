package br.com.albeto.projection.session

import android.content.Context

import br.com.albeto.autoconnect.AutoConnect
import br.com.albeto.connection.ProjectionRecording
import br.com.albeto.riding.RideService

/**
 * The ride recording follows the projection: it may start the first time the projection starts,
 * unless [ProjectionRecording.shouldStart] says otherwise (for example when Android Auto started
 * it all), and finishes when the projection ends if [ProjectionRecording.shouldFinish] agrees for
 * the recording's origin.
 */
internal class RideRecordingLink(
  private val context: Context,
  private val log: (String) -> Unit
) : ProjectionComponent {

  private var checked = false

  override fun start() {
    if (checked) return // only the first start counts
    // Set before trying, so a start that threw is not retried on a later start.
    checked = true
    // A failing recording must not escape start and stop the projection.
    try {
      if (ProjectionRecording.shouldStart(RideService.active, AutoConnect.projectionStartedByAuto())) {
        RideService.start(context, "dash")
        log("[CONNECTION] ride recording started together with the projection")
      }
    } catch (e: Exception) {
      log("[CONNECTION] could not start the ride recording: $e")
    }
  }

  /**
   * Not gated by the start check: every stop asks shouldFinish, even if this link never started a
   * recording.
   */
  override fun stop() {
    try {
      if (ProjectionRecording.shouldFinish(RideService.origin())) {
        RideService.finish(context)
        log("[CONNECTION] ride recording finished together with the projection")
      }
    } catch (e: Exception) {
      log("[CONNECTION] could not finish the ride recording: $e")
    }
  }
}
