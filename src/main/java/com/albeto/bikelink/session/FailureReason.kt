package com.albeto.bikelink.session

/** Why the engine gave up. */
enum class FailureReason {
    /**
     * This holds no detail, so the text from ListenFailed is not kept here.
     */
    LISTEN_FAILED,
    DASH_UNREACHABLE,
}
