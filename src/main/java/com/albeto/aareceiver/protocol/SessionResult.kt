/*
 * Records why a session ended, whether its handshake completed, and optional detail text.
 */
package com.albeto.aareceiver.protocol

import com.albeto.aareceiver.EndReason

class SessionResult(
    val reason: EndReason,
    val handshakeCompleted: Boolean,
    val detail: String?,
)
