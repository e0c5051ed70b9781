package com.albeto.videohost

// Why the decoder is considered to be in trouble.
enum class DecoderTroubleReason {
    /**
     * Reordering these entries changes their ordinal values and compareTo order.
     */
    STALL,
    CODEC_ERRORS,
    START_FAILURES,
    HAND_OVER_OVERFLOW,
    INPUT_JAMMED,
}
