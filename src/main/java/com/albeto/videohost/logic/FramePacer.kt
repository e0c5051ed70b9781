package com.albeto.videohost.logic

/**
 * Decides when the window's single latest picture is actually drawn, separately
 * from how often a picture *arrives*.
 *
 * A delivered picture is always owed drawing, subject to the frame cap:
 *  - If the last live draw was at least the interval ago, draw the picture on
 *    arrival.
 *  - Otherwise owe it and let the host tick draw it once the interval has
 *    elapsed.
 *
 * A draw *failure* is handled the same way: the picture counts as owed, so the
 * next tick tries again.
 *
 * Redraws of a still-unchanged picture use [onRedrawRequested], which the
 * interval does not gate.
 *
 * New *overlay* content never marks a picture owed. Instead the host polls the
 * overlay ([wantsOverlayAnswer]) and the tick draws once the overlay interval
 * has passed.
 *
 * While the output is attached but no picture has been latched yet, the tick
 * asks for an idle frame at the [IdleFrameRule] cadence.
 */
class FramePacer(private val tickPeriodMs: Long = TICK_PERIOD_MS) {

    /** Minimum spacing between live draws, derived from the frame cap. */
    var minIntervalMs: Long = DEFAULT_MIN_INTERVAL_MS
        private set

    /** Whether a picture has been latched. */
    var hasContent: Boolean = false
        private set

    var outputAttached: Boolean = false
        private set

    /** A newer picture is latched and has not been drawn yet. */
    private var owed = false

    /** Uptime of the last live draw; null until the first one. */
    private var lastLiveDrawMs: Long? = null

    private var lastIdleDrawMs: Long? = null

    /** Apply a frame-rate cap in frames per second. */
    fun setFrameCap(framesPerSecond: Int) {
        minIntervalMs = minIntervalForCap(framesPerSecond)
    }

    fun onOutputAttached() {
        outputAttached = true
    }

    fun onOutputDetached() {
        outputAttached = false
    }

    /**
     * A fresh picture was latched. Draw it now if it is due, otherwise hand it to
     * the host tick.
     */
    fun onPictureLatched(nowMs: Long): DrawAction {
        hasContent = true
        // Due pictures are shown on arrival; a fresher one is owed to the tick
        // instead, which keeps the draw rate at the cap.
        return if (outputAttached && sinceLiveDraw(nowMs) >= minIntervalMs) {
            DrawAction.LIVE
        } else {
            owed = true
            DrawAction.NONE
        }
    }

    /**
     * Host timer tick.
     *
     * @param overlayHasNew whether the overlay has new content since the last look.
     */
    fun onTick(nowMs: Long, overlayHasNew: Boolean): DrawAction {
        // A detached tick leaves any owed picture untouched for after reattach.
        if (!outputAttached) return DrawAction.NONE
        if (!hasContent) {
            // This branch already knows there is no content, so false is passed for hasContent.
            return if (IdleFrameRule.shouldDraw(false, outputAttached, sinceIdleDraw(nowMs))) DrawAction.IDLE
            else DrawAction.NONE
        }
        val sinceLive = sinceLiveDraw(nowMs)
        return when {
            // A due owed picture wins outright.
            owed && sinceLive >= minIntervalMs -> DrawAction.LIVE
            // Re-present the picture even if nothing has arrived lately.
            sinceLive >= STILL_REDRAW_MS -> DrawAction.LIVE
            // New overlay content: show it once the overlay interval has passed.
            overlayHasNew && sinceLive >= OVERLAY_MIN_INTERVAL_MS -> DrawAction.LIVE
            else -> DrawAction.NONE
        }
    }

    /**
     * Something forced a redraw of the unchanged picture. Answer now — the
     * interval does not gate a redraw. Whatever is owed is left alone.
     */
    fun onRedrawRequested(): DrawAction {
        if (!hasContent || !outputAttached) return DrawAction.NONE
        // Nothing is stamped or cleared here; only onLiveDrawn settles owed.
        return DrawAction.LIVE
    }

    /** Whether the host should look at the overlay at all on this tick. */
    fun wantsOverlayAnswer(nowMs: Long): Boolean =
        hasContent && outputAttached && sinceLiveDraw(nowMs) >= OVERLAY_MIN_INTERVAL_MS

    /** A live draw was presented at [nowMs], settling whatever was owed. */
    fun onLiveDrawn(nowMs: Long) {
        lastLiveDrawMs = nowMs
        owed = false
    }

    /**
     * A live draw could not be presented at [nowMs]. The picture is still
     * pending, so the next tick tries again rather than waiting for another
     * delivery.
     */
    fun onLiveDrawFailed(nowMs: Long) {
        // Stamping the failed attempt makes the retry wait a full interval instead of firing on
        // the very next tick.
        lastLiveDrawMs = nowMs
        owed = true
    }

    fun onIdleDrawn(nowMs: Long) {
        lastIdleDrawMs = nowMs
    }

    /**
     * How long the host timer may sleep before the next tick can change anything,
     * or null when the output is not attached. A pictureless surface follows the
     * idle cadence and a shown picture the [STILL_REDRAW_MS] redraw; an owed
     * picture wakes at its interval at the latest.
     */
    fun nextTickDelayMs(nowMs: Long, pollOverlay: Boolean): Long? {
        if (!outputAttached) return null
        if (!hasContent) {
            val since = sinceIdleDraw(nowMs)
            // Time left until the idle cadence comes due, or 0 when already due or never drawn.
            val due = if (since >= IdleFrameRule.INTERVAL_MS) 0L else IdleFrameRule.INTERVAL_MS - since
            return minOf(tickPeriodMs, due)
        }
        val sinceLive = sinceLiveDraw(nowMs)
        // An owed picture wakes when its interval ends, clamped to the tick period. For example,
        // an interval of 33 ms with 20 ms elapsed gives 13. Never drawn gives 0.
        if (owed) return (minIntervalMs - sinceLive).coerceIn(0, tickPeriodMs)
        // Polling the overlay keeps the regular tick period.
        if (pollOverlay) return tickPeriodMs
        // The wait is at least 1 ms, so an already due redraw never yields a zero sleep. The
        // maximum age from sinceLiveDraw clamps to 1 here.
        return (STILL_REDRAW_MS - sinceLive).coerceIn(1, STILL_REDRAW_MS)
    }

    /**
     * A picture that was never drawn reads as infinitely old, so the first latched picture and the
     * first overlay poll are always due.
     */
    private fun sinceLiveDraw(nowMs: Long): Long = lastLiveDrawMs?.let { nowMs - it } ?: Long.MAX_VALUE

    private fun sinceIdleDraw(nowMs: Long): Long = lastIdleDrawMs?.let { nowMs - it } ?: IdleFrameRule.NEVER

    companion object {
        const val MIN_FRAME_CAP = 10
        const val MAX_FRAME_CAP = 60
        const val DEFAULT_MIN_INTERVAL_MS = 42L
        const val TICK_PERIOD_MS = 150L
        const val OVERLAY_MIN_INTERVAL_MS = 125L

        /**
         * Re-present the current frame even when nothing new has arrived.
         */
        const val STILL_REDRAW_MS = 2_000L

        /** Clamp a requested frame cap to the accepted range. */
        fun effectiveFrameCap(framesPerSecond: Int): Int =
            framesPerSecond.coerceIn(MIN_FRAME_CAP, MAX_FRAME_CAP)

        /**
         * Integer division truncates. 30 fps gives 33 ms, 0 clamps to 10 fps and gives 100 ms, and
         * 100 clamps to 60 fps and gives 16 ms.
         */
        fun minIntervalForCap(framesPerSecond: Int): Long = 1000L / effectiveFrameCap(framesPerSecond)
    }
}
