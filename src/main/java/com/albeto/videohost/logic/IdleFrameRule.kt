package com.albeto.videohost.logic

/**
 * The cadence for re-presenting a clear color on a surface that has no picture
 * yet.
 *
 * Before any picture is latched, [FramePacer] has nothing to show, so while the
 * output is attached an idle frame is drawn once per [INTERVAL_MS]. It stops
 * the instant the first picture is latched.
 */
object IdleFrameRule {
    /** Re-present the clear color once per second while nothing is rendering. */
    const val INTERVAL_MS = 1_000L

    /** Lower bound for the idle interval. */
    const val MIN_INTERVAL_MS = 500L

    /** Upper bound for the idle interval. */
    const val MAX_INTERVAL_MS = 3_000L

    /** Sentinel meaning "no idle frame has ever been drawn". */
    const val NEVER: Long = Long.MAX_VALUE

    /** The RGB clear color presented while nothing is rendering. */
    const val COLOR_RGB = 0x04141B

    /**
     * An elapsed value of Long.MAX_VALUE, used when nothing was drawn yet, always passes. The
     * first idle frame therefore comes at once. Only INTERVAL_MS gates this decision.
     */
    fun shouldDraw(hasContent: Boolean, outputAttached: Boolean, sinceLastIdleFrameMs: Long): Boolean =
        !hasContent && outputAttached && sinceLastIdleFrameMs >= INTERVAL_MS
}
