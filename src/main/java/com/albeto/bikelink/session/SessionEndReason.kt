package com.albeto.bikelink.session

/** Why a [Session] ended; reported in [LinkEvent.SessionEnded]. */
enum class SessionEndReason {
    /** The app stopped the link. */
    STOPPED,
    /** The dash dialed back again while this session was tearing down or full. */
    REPLACED_BY_NEW_DIAL_BACK,
    /** The dash sent bytes that cannot be framed. */
    PROTOCOL_ERROR,
    /** Every link closed, or a lost link was not replaced within the teardown grace. */
    DASH_CLOSED,
    /** The dash never started pulling video within [LinkTimings.negotiationTimeoutMs]. */
    NEGOTIATION_TIMEOUT,
    /** Nothing arrived from the dash for [LinkTimings.streamSilenceTimeoutMs]. */
    STREAM_SILENT,
}
