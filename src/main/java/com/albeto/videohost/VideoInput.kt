package com.albeto.videohost

/**
 * Input interface through which a producer feeds the video stream.
 */
interface VideoInput {
    /** New stream started. */
    fun onStreamStart(epoch: Int, configIndex: Int)

    /** Codec configuration bytes in Annex B form. */
    fun onCodecConfig(annexB: ByteArray)

    /**
     * One frame's bytes.
     *
     * @param arrivalNanos Arrival time in nanoseconds; defaults to `0L`.
     * @param timestamp Presentation timestamp; defaults to `0L`.
     */
    fun onAccessUnit(data: ByteArray, arrivalNanos: Long = 0L, timestamp: Long = 0L)

    /** Stream stopped. */
    fun onStreamStop()
}
