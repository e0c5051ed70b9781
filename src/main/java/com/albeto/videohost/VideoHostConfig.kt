package com.albeto.videohost

/**
 * Configuration for a video host: coded frame size, UI window size and display options.
 */
data class VideoHostConfig(
    /** Coded frame width. */
    val codedFrameWidth: Int,
    /** Coded frame height. */
    val codedFrameHeight: Int,
    /** UI window width in px. */
    val uiWindowWidth: Int,
    /** UI window height in px. */
    val uiWindowHeight: Int,
    /** Fit mode. */
    val fitMode: FitMode = FitMode.FILL,
    /** Frame rate cap, or `null` for none. */
    val frameCap: Int? = null,
    /** Resolution scaling factor. 1.0 = native. */
    val qualityFactor: Double = 1.0,
    /** Screen margins; none by default. */
    val margins: ScreenMargins = ScreenMargins.NONE,
    /** Side column width; `0` by default. */
    val sideColumnWidth: Int = 0,

    /** Overlay plugin, or `null` for no overlay. */
    val overlay: OverlayPlugin? = null,

    /** Predicate telling whether the motorcycle is gone. Defaults to always `false`. */
    val motorcycleGone: () -> Boolean = { false },

    /** Behavior on queue overflow. Defaults to [QueueOverflowPolicy.RESYNC_ON_KEY_FRAME]. */
    val queueOverflowPolicy: QueueOverflowPolicy = QueueOverflowPolicy.RESYNC_ON_KEY_FRAME,

    /** Whether to sample the whole coded frame. Default `false`. */
    val sampleWholeCodedFrame: Boolean = false,
)
