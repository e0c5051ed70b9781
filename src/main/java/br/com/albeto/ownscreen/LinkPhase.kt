package br.com.albeto.ownscreen

/** Where the link is, as far as the session state machine cares. */
enum class LinkPhase {
    PROBING,
    AWAITING_DASH,
    NEGOTIATING,
    STREAMING,
    RECONNECTING,
    /**
     * OwnScreenSession schedules a link retry on these two phases.
     */
    LISTEN_FAILED,
    DASH_UNREACHABLE,
}
