package br.com.albeto.projection.cleanlink

import com.albeto.bikelink.control.DashInfo
import com.albeto.bikelink.media.TouchEvent
import com.albeto.bikelink.video.StreamParameters

/**
 * identified, serial, touch and dropped are delivered on the runner's worker thread; every method
 * defaults to doing nothing.
 */
interface DashEvents {
  fun identified(info: DashInfo, modelId: String) {}

  fun serial(serial: String) {}

  fun canvas(parameters: StreamParameters) {}

  fun touch(event: TouchEvent) {}

  /** The link ended by something other than an operator's own stop. */
  fun dropped(reason: String) {}
}
