package com.albeto.videohost.engine

/** Outcome of feeding a frame to the encoder. */
enum class FeedResult {
    FED,
    NO_INPUT_BUFFER,
    TOO_LARGE,
}
