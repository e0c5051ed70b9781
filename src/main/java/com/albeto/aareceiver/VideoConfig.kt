package com.albeto.aareceiver

import kotlin.math.roundToInt

/**
 * Video stream configuration, plus the UI margins used to derive it.
 *
 * The margins are totals: the visible UI window starts at half of each margin.
 */
data class VideoConfig(
    val resolution: VideoResolution,
    val marginWidth: Int,
    val marginHeight: Int,
    val density: Int,
    val frameRate: FrameRate = FrameRate.FPS_30,
    val channel: Int = 2,
    val maxUnacknowledged: Int = 12,
    val availableInCall: Boolean = true,
) {
    init {
        // Margins stay strictly below the resolution, so uiWindow always has a positive width and
        // height.
        require(marginWidth >= 0 && marginWidth < resolution.width) { "margin width out of range" }
        require(marginHeight >= 0 && marginHeight < resolution.height) { "margin height out of range" }
        require(density > 0) { "density must be positive" }
        require(maxUnacknowledged > 0) { "maxUnacknowledged must be positive" }
    }

    /**
     * An odd margin loses a pixel at the start: marginWidth 5 starts the window at x=2, with width
     * resolution.width-5.
     */
    val uiWindow: PixelRect
        get() = PixelRect(
            marginWidth / 2,
            marginHeight / 2,
            resolution.width - marginWidth,
            resolution.height - marginHeight,
        )

    /**
     * Whether this config differs from [other] enough to count as a real change.
     *
     * A different [resolution], a [density] shift of 5 or more, or a margin change of
     * more than 4 pixels counts; smaller margin and density jitter is ignored.
     */
    fun differsMateriallyFrom(other: VideoConfig): Boolean =
        resolution != other.resolution ||
            kotlin.math.abs(density - other.density) >= 5 ||
            kotlin.math.abs(marginWidth - other.marginWidth) > 4 ||
            kotlin.math.abs(marginHeight - other.marginHeight) > 4

    companion object {
        /**
         * Derives DPI from the visible UI window height, scaled linearly so that a
         * 353px window maps to density 160, and clamped to 96..320.
         */
        fun densityForWindowHeight(windowHeightPx: Int): Int =
            (windowHeightPx * 160.0 / 353.0).roundToInt().coerceIn(96, 320)

        /**
         * Derives a full config (margins + density) from the video resolution and
         * the panel size.
         *
         * A panel that fits inside the resolution leaves the remainder as margins;
         * otherwise the panel's aspect ratio is fitted into the resolution and the
         * leftover becomes a horizontal or vertical margin. DPI is derived from the
         * visible window height.
         */
        fun forPanel(
            resolution: VideoResolution,
            panelWidth: Int,
            panelHeight: Int,
        ): VideoConfig {
            require(panelWidth > 0 && panelHeight > 0) { "panel size must be positive" }

            val sourceWidth = resolution.width
            val sourceHeight = resolution.height
            val (marginWidth, marginHeight) =
                if (panelWidth <= sourceWidth && panelHeight <= sourceHeight) {
                    (sourceWidth - panelWidth) to (sourceHeight - panelHeight)
                } else if (sourceWidth.toDouble() / sourceHeight < panelWidth.toDouble() / panelHeight) {
                    // A panel so wide that this rounds to 0 makes marginHeight equal sourceHeight,
                    // and the constructor then rejects it.
                    val visibleHeight =
                        (sourceWidth.toDouble() * panelHeight / panelWidth).roundToInt()
                    0 to (sourceHeight - visibleHeight)
                } else {
                    val visibleWidth =
                        (sourceHeight.toDouble() * panelWidth / panelHeight).roundToInt()
                    (sourceWidth - visibleWidth) to 0
                }

            return VideoConfig(
                resolution = resolution,
                marginWidth = marginWidth,
                marginHeight = marginHeight,
                density = densityForWindowHeight(sourceHeight - marginHeight),
            )
        }
    }
}
