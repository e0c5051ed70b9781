package com.albeto.videohost.logic

/** What the compositor draws now, as decided by [FramePacer]. */
enum class DrawAction {
    /** Nothing to draw. */
    NONE,

    /** Draw the latched picture. */
    LIVE,

    /** Draw the clear colour and overlay, because no picture exists yet. */
    IDLE,
}
