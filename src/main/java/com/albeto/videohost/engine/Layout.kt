package com.albeto.videohost.engine

import com.albeto.videohost.FitMode
import com.albeto.videohost.ScreenMargins
import com.albeto.videohost.logic.Geometry
import com.albeto.videohost.logic.Placement

/**
 * The picture geometry: both coded dimensions of the source picture, the
 * decoder window crop, the margins, fit mode, side column width and canvas.
 *
 * When [sampleWholeFrame] is set the whole coded frame is sampled, otherwise
 * the window crop is.
 */
internal data class Layout(
  val codedWidth: Int,
  val codedHeight: Int,
  val windowWidth: Int,
  val windowHeight: Int,
  val margins: ScreenMargins = ScreenMargins.NONE,
  val fitMode: FitMode = FitMode.FILL,
  val sideColumnWidth: Int = 0,
  val sampleWholeFrame: Boolean = false,
  val canvasWidth: Int = 0,
  val canvasHeight: Int = 0,
) {
  /** The source dimensions whichever sampling region is active. */
  val sourceWidth get() = if (sampleWholeFrame) codedWidth else windowWidth
  val sourceHeight get() = if (sampleWholeFrame) codedHeight else windowHeight

  /**
   * Fits the active source region into the canvas using margins, side column width and fit mode.
   * Canvas width and height default to zero when they are not given.
   */
  fun placement(): Placement? =
    Geometry.placement(
      canvasWidth, canvasHeight, margins, sideColumnWidth,
      sourceWidth, sourceHeight, fitMode,
    )
}
