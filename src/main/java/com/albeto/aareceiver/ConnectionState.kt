package com.albeto.aareceiver

/**
 * High-level connection state.
 */
enum class ConnectionState {
    /** Not connected. */
    IDLE,

    /** Waiting out the delay before the next dial attempt. */
    WAITING_TO_DIAL,

    /** A dial to the head unit is in progress. */
    DIALLING,

    /** Connected; waiting for the version exchange. */
    AWAITING_VERSION,

    /** TLS handshake in progress. */
    TLS_HANDSHAKE,

    /** Waiting for service discovery. */
    AWAITING_DISCOVERY,

    /** Fully running. */
    RUNNING,
}
