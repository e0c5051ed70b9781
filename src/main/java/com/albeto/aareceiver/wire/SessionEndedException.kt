package com.albeto.aareceiver.wire

import com.albeto.aareceiver.EndReason
import java.io.IOException

/**
 * A fatal end to a live session, carrying the [reason] it ended for.
 */
class SessionEndedException(val reason: EndReason, message: String, cause: Throwable? = null) :
    IOException(message, cause)
