package com.albeto.videohost.logic

/** An installed AVC decoder as the platform describes it, reduced to what [CodecChoice] weighs. */
class DecoderCandidate(
    val name: String,
    val isHardwareAccelerated: Boolean,
    val isSoftwareOnly: Boolean,
)
