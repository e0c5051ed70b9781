package com.albeto.videohost.engine

/** Outcome of feeding a frame to the encoder. */
internal enum class FeedResult {
    FED,
    NO_INPUT_BUFFER,
    TOO_LARGE,
}
