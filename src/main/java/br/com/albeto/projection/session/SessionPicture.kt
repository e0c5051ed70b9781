package br.com.albeto.projection.session

import br.com.albeto.projection.dash.AaFrame
import br.com.albeto.projection.dash.AaFrameMargins
import br.com.albeto.projection.profile.DashGeometry

import com.albeto.bikestore.BikeStore
import com.albeto.bikestore.CanvasSize
import com.albeto.bikestore.PanelMatch
import com.albeto.dashprofiles.DashDescription

/**
 * The shape questions of the projection, answered from the panel the dash is matched against.
 */
internal object SessionPicture {

  /** What to match: the canvas the dash reports, if it is known. */
  fun panelToMatch(store: BikeStore, dash: DashDescription): PanelMatch =
    store.panelToMatch(
      dash.knownCanvas?.let { CanvasSize.ofOrNull(it.width, it.height) }
    )

  /** The window height the matched shape dictates. */
  fun fullWidthWindowHeight(frame: AaFrame, panel: PanelMatch): Int = DashGeometry.fullWidthWindowHeight(
    frame.width,
    frame.height,
    panel.size?.width,
    panel.size?.height
  )

  /**
   * What of the frame Android Auto gets to paint on, as the matched panel shape leaves it. When
   * `columnReservesWidth` is set the margins come from the margin layout, otherwise from the
   * panel's aspect ratio.
   */
  fun contentMargins(
    frame: AaFrame,
    panel: PanelMatch,
    columnReservesWidth: Boolean,
    videoLog: (String) -> Unit,
    overlayLog: (String) -> Unit
  ): AaFrameMargins {
    val panelSize = panel.size
    // No panel size means no margins, whether matching is off or the dash has not reported yet.
    // Only the log text differs.
    if (panelSize == null) {
      videoLog(
        if (panel.outcome == PanelMatch.Outcome.OFF) {
          "[VIDEO] matching the dash shape is switched off: Android Auto draws in the whole frame"
        } else {
          "[VIDEO] dash size not known yet: Android Auto draws in the whole frame until the dash tells it"
        }
      )
      return AaFrameMargins.NONE
    }
    val panelW = panelSize.width
    val panelH = panelSize.height
    // The two branches report to different logs: the margin layout goes to overlayLog, the aspect
    // result to videoLog.
    return if (columnReservesWidth) {
      // Index 0 is the horizontal margin and 1 the vertical. AA gets the frame minus them: a
      // 1280x720 frame with margins 160x0 logs 1120x720.
      val marginLayout = DashGeometry.marginLayoutMargins(frame.width, frame.height, panelW, panelH)
      overlayLog(
        "[OVERLAY] column ${DashGeometry.columnWidth(panelW, panelH)}px (layout margin): " +
          "dash ${panelW}x$panelH \u2192 AA uses ${frame.width - marginLayout[0]}x${frame.height - marginLayout[1]} " +
          "of the ${frame.width}x${frame.height} frame (margins ${marginLayout[0]}x${marginLayout[1]})"
      )
      AaFrameMargins(marginLayout[0], marginLayout[1])
    } else {
      // Same index order as the margin layout. The unused part of the frame is what the aspect
      // ratio leaves over.
      val aspect = DashGeometry.aspectMargins(frame.width, frame.height, panelW, panelH)
      videoLog(
        "[VIDEO] dash ${panelW}x$panelH: Android Auto draws in " +
          "${frame.width - aspect[0]}x${frame.height - aspect[1]} of the ${frame.width}x${frame.height} " +
          "frame (unused ${aspect[0]}x${aspect[1]})"
      )
      AaFrameMargins(aspect[0], aspect[1])
    }
  }
}
