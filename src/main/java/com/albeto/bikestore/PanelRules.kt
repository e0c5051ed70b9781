package com.albeto.bikestore

/**
 * The pure decision half of the match-aspect resolution;
 * [PicturePreferences.panelToMatch] delegates here.
 *
 * - [MatchAspectMode.OFF] never matches.
 * - [MatchAspectMode.AUTO] adopts the detected panel, or reports that none
 *   is known yet.
 * - [MatchAspectMode.MANUAL] matches the exact entered W×H; a missing or
 *   invalid dimension is taken from the detected panel, and without one
 *   from the fallback.
 */
object PanelRules {

    /**
     * Fallback panel size for MANUAL when a dimension is neither validly
     * entered nor detected.
     */
    const val FALLBACK_WIDTH = 800

    /**
     * Each dimension falls back on its own, so MANUAL can pair an entered width with this height.
     */
    const val FALLBACK_HEIGHT = 951

    /** Resolves the panel to match for [mode]. */
    @JvmStatic
    fun decide(
            mode: MatchAspectMode,
            manualWidth: Int?,
            manualHeight: Int?,
            remembered: CanvasSize?,
            profilePanel: CanvasSize?,
    ): PanelMatch = when (mode) {
        MatchAspectMode.OFF -> PanelMatch.OFF
        // AUTO never uses the fallback size; with no detected panel it reports NOT_KNOWN_YET.
        MatchAspectMode.AUTO -> detectedPanel(remembered, profilePanel)?.let { PanelMatch.of(it) }
                ?: PanelMatch.NOT_KNOWN_YET
        // Each dimension resolves independently: an entered width of 1024, no height and no
        // detected panel gives 1024×951; an entered 0 counts as missing.
        MatchAspectMode.MANUAL -> PanelMatch.of(CanvasSize(
                width = validManual(manualWidth) ?: detectedPanel(remembered, profilePanel)?.width ?: FALLBACK_WIDTH,
                height = validManual(manualHeight) ?: detectedPanel(remembered, profilePanel)?.height ?: FALLBACK_HEIGHT,
        ))
    }

    /** The value when within 1..8192, else null. */
    @JvmStatic
    fun validManual(value: Int?): Int? = if (value != null && value in CanvasSize.MIN..CanvasSize.MAX) value else null

    /**
     * The panel to derive AUTO's aspect (and MANUAL's missing-field fallback)
     * from: a panel report ([remembered]) wins; without one, the catalogued
     * [profilePanel] stands in.
     */
    @JvmStatic
    fun detectedPanel(remembered: CanvasSize?, profilePanel: CanvasSize?): CanvasSize? = remembered ?: profilePanel
}
