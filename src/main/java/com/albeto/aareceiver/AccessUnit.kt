package com.albeto.aareceiver

/**
 * One frame's Annex B data together with its timestamp and arrival time.
 */
class AccessUnit(
    /** Media-frame timestamp. */
    val timestamp: Long,
    /** The frame: NALUs, start-code delimited, in stream order. */
    val data: ByteArray,
    /** Monotonic arrival time of this frame. */
    val arrivalNanos: Long
) {
    /** True when the frame contains an IDR slice NAL unit. */
    val isKeyFrame: Boolean by lazy { AnnexB.split(data).any { AnnexB.nalType(it) == AnnexB.NAL_IDR } }
}
