package br.com.albeto.projection.cleanvideo

import br.com.albeto.projection.profile.DashGeometry
import com.albeto.bikestore.ScreenFit
import com.albeto.dashprofiles.DashDescription
import com.albeto.videohost.FitMode
import com.albeto.videohost.ScreenMargins
import com.albeto.videohost.Size
import com.albeto.videohost.StreamProfile
import com.albeto.videohost.StreamSettings

/**
 * The settings the video host is configured with, from the dash
 * description and the screen. Pure and JVM-testable.
 */
object CleanVideoSettings {

    /**
     * The coded size minus the margins. Falls back to the coded size
     * on a bogus margin (negative, or one that leaves no window).
     */
    fun uiWindow(codedW: Int, codedH: Int, marginW: Int, marginH: Int): Size {
        // Each axis falls back on its own, e.g. coded 1280x480 with margins 80 and 480 gives
        // 1200x480, because the height margin would leave no rows.
        val w = codedW - marginW
        val h = codedH - marginH
        return Size(
            if (marginW < 0 || w <= 0) codedW else w,
            if (marginH < 0 || h <= 0) codedH else h,
        )
    }

    /** The host's fit mode for a stored screen fit. */
    fun fitMode(fit: ScreenFit): FitMode = when (fit) {
        // No else branch, so a new ScreenFit value does not compile until it is mapped here.
        ScreenFit.FILL -> FitMode.FILL
        ScreenFit.FIT -> FitMode.FIT
        ScreenFit.STRETCH -> FitMode.STRETCH
    }

    /** A persisted insets array as margins: not four entries means no
     *  insets; negative entries become 0. */
    fun screenMargins(edges: IntArray): ScreenMargins =
        if (edges.size != 4) ScreenMargins.NONE
        else ScreenMargins(
            maxOf(0, edges[0]),
            maxOf(0, edges[1]),
            maxOf(0, edges[2]),
            maxOf(0, edges[3]),
        )

    /**
     * The output size equals the input size, so the stream is never scaled. Baseline 3.1 is used
     * only when the dash forces it; otherwise the encoder chooses its profile.
     */
    fun streamSettings(w: Int, h: Int, dash: DashDescription) = StreamSettings(
        canvasWidth = w,
        canvasHeight = h,
        width = w,
        height = h,
        frameRate = dash.frameRate,
        bitrateBps = dash.bitRate,
        keyFrameIntervalSeconds = dash.keyFrameIntervalSeconds,
        profile = if (dash.forcedBaseline) StreamProfile.BASELINE_3_1
            else StreamProfile.ENCODER_DEFAULT,
    )

    /**
     * The side column's width on a canvas when the layout reserves
     * horizontal space for it. Zero when the layout does not reserve
     * or the canvas has no area.
     */
    fun sideColumnWidth(reservesWidth: Boolean, usableW: Int, usableH: Int): Int {
        // Checked before calling columnRect so that an empty canvas never reaches it.
        if (!reservesWidth || usableW <= 0 || usableH <= 0) return 0
        // A null rect also yields 0; entry 2 is taken as the width.
        return DashGeometry.columnRect(usableW, usableH)?.get(2) ?: 0
    }
}
