package br.com.albeto.projection.profile

import kotlin.math.roundToInt

/**
 * Pure geometry maths for the Android Auto projection: integer/float arithmetic over plain Ints,
 * with no platform dependencies.
 */
object DashGeometry {

    // --- Layout constants ------------------------------------------------------------------

    /** Right column width as a fraction of the dash width. */
    const val COLUMN_FRACTION = 0.1875f // 3/16

    /** Bottom bar height in dp at the 160 dpi baseline. */
    const val BOTTOM_BAR_DP = 56

    /** Rail density clamps (see [railDpiFor]). */
    const val MIN_DPI = 96
    const val MAX_DPI = 320

    /** The profile rail's reference height in dp at the 160 dpi baseline. */
    const val RAIL_HEIGHT_DP = 353

    // --- Zones ----------------------------------------------------------------------------

    /** Height of the bottom bar in pixels at [dpi], clamped to half the dash height. */
    fun bottomBarPx(dashH: Int, dpi: Int): Int =
        (BOTTOM_BAR_DP * dpi / 160.0).roundToInt().coerceIn(0, dashH / 2)

    /**
     * Width of the right column, rounded down to an even pixel count; 0 for frames that are too
     * small, taller than wide, or when [fraction] is not positive.
     */
    fun columnWidth(w: Int, h: Int, fraction: Float = COLUMN_FRACTION): Int {
        // A column exists only for a landscape frame at least 320x120 with a positive fraction;
        // every other frame gets 0.
        if (w < 320 || h < 120 || w < h || fraction <= 0f) return 0
        // Rounds first, then clears the low bit. For example, 806 * 0.1875 = 151.125 rounds to 151
        // and becomes 150.
        return (w * fraction).roundToInt() / 2 * 2
    }

    /** Right column rect as (x, y, width, height), or null when the frame has no column. */
    fun columnRect(w: Int, h: Int, fraction: Float = COLUMN_FRACTION): IntArray? {
        val width = columnWidth(w, h, fraction)
        return if (width > 0) intArrayOf(w - width, 0, width, h) else null
    }

    /**
     * Margins for the map when the right column is removed from the panel: the plain size
     * difference when the remaining content fits inside the coded frame, aspect-preserving
     * margins otherwise.
     */
    fun marginLayoutMargins(codedW: Int, codedH: Int, panelW: Int, panelH: Int, fraction: Float = COLUMN_FRACTION): IntArray {
        // A non-positive panel size gives zero margins instead of dividing by an empty frame.
        if (panelW <= 0 || panelH <= 0) return intArrayOf(0, 0)
        // The panel is measured without its own right column, which is computed with the same
        // fraction as the caller's.
        val contentW = panelW - columnWidth(panelW, panelH, fraction)
        // If either content dimension overflows the coded frame, plain subtraction would give a
        // negative margin, so the aspect path is taken.
        return if (contentW > codedW || panelH > codedH) {
            aspectMargins(codedW, codedH, contentW, panelH)
        } else {
            intArrayOf(codedW - contentW, codedH - panelH)
        }
    }

    /** Aspect-preserving margins (width, height) for fitting the target size into the coded frame. */
    fun aspectMargins(codedW: Int, codedH: Int, targetW: Int, targetH: Int): IntArray =
        com.albeto.dashprofiles.DashGeometry.aspectMargins(codedW, codedH, targetW, targetH).let {
            intArrayOf(it.width, it.height)
        }

    /**
     * The column width scaled from panel pixels to the Android Auto usable width, clamped to it.
     * Returns 0 when any input is not positive.
     */
    fun aaRightInset(columnPx: Int, panelW: Int, aaUsableW: Int): Int {
        // Also keeps the division below free of a zero panel width.
        if (columnPx <= 0 || panelW <= 0 || aaUsableW <= 0) return 0
        // Scales by usable width over panel width. For example, a 150 px column on an 800 px panel
        // with 1280 usable gives 240.
        return (columnPx.toDouble() * aaUsableW / panelW).roundToInt().coerceIn(0, aaUsableW)
    }

    /** [aaRightInset] for layouts that send content insets, 0 otherwise. */
    fun aaRightInsetFor(layout: DashLayout, columnPx: Int, panelW: Int, aaUsableW: Int): Int =
        if (layout.sendsContentInsets) aaRightInset(columnPx, panelW, aaUsableW) else 0

    /**
     * Height of a full-width window: the coded height minus the vertical aspect margin of the
     * panel, kept within 1..[codedH]. Without a valid panel size the coded height is returned.
     */
    fun fullWidthWindowHeight(
        codedW: Int,
        codedH: Int,
        panelW: Int?,
        panelH: Int?,
    ): Int {
        if (panelW == null || panelH == null || panelW <= 0 || panelH <= 0) return codedH
        // Only the height margin matters for a full-width window.
        val (_, chromeH) = aspectMargins(codedW, codedH, panelW, panelH)
        // The lower bound of 1 keeps the height positive even when the margin reaches the coded
        // height.
        return (codedH - chromeH).coerceIn(1, codedH)
    }

    /** Density that fits the rail's reference height into [usableHeightPx], clamped to [MIN_DPI]..[MAX_DPI]. */
    fun railDpiFor(usableHeightPx: Int): Int =
        (usableHeightPx * 160.0 / RAIL_HEIGHT_DP).roundToInt().coerceIn(MIN_DPI, MAX_DPI)

    /**
     * Resolve the optional fixed-density override for one AA session: a positive flag value wins,
     * then the rail density for layouts that use it, then a positive preference; otherwise null.
     */
    fun sessionDpiOverride(
        layout: DashLayout?,
        usableHeightPx: Int,
        flagDpi: Int?,
        prefDpi: Int?,
    ): Int? {
        // Non-positive values in the flag or the preference count as unset.
        val flagOverride = flagDpi?.takeIf { it > 0 }
        if (flagOverride != null) return flagOverride
        // With usesRailDensity always true, a non-null layout always returns here, so prefDpi is
        // reached only when layout is null.
        if (layout?.usesRailDensity == true) return railDpiFor(usableHeightPx)
        return prefDpi?.takeIf { it > 0 }
    }
}
