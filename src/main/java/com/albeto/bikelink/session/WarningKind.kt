package com.albeto.bikelink.session

/** Kinds of [LinkEvent.Warning]; a warning never ends the session by itself. */
enum class WarningKind {
    /** A message the session cannot use, or an engine failure. */
    PROTOCOL_ERROR,
    /** A connection on a port the link does not serve, or while the link is not running. */
    UNEXPECTED_CONNECTION,
    /** The stream started but no frame came from the source within [LinkTimings.noVideoWarningMs]. */
    NO_VIDEO,
    /** Frames stopped coming from the source for [LinkTimings.videoStallWarningMs]. */
    VIDEO_STALL,
}
