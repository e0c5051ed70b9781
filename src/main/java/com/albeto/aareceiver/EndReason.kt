/*
 * Lists the reasons a session can end, passed to ConnectionStateListener.onSessionEnded with an
 * optional detail string.
 */
package com.albeto.aareceiver

enum class EndReason {
    LOCAL_STOP,
    RECONFIGURE,
    USER_EXIT,
    PEER_SHUTDOWN,
    PEER_CLOSED,
    PEER_DISCONNECT_SIGNAL,
    IDLE_TIMEOUT,
    FRAMING_ERROR,
    VERSION_TIMEOUT,
    TLS_FAILED,
    TLS_TIMEOUT,
    DECODER_STALLED,
    IO_ERROR,
    INTERNAL_ERROR,
}
