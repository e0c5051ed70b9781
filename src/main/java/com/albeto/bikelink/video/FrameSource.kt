package com.albeto.bikelink.video

interface FrameSource {
    fun configure(parameters: StreamParameters)

    fun poll(): ByteArray?

    /** Ask the source for a fresh key frame. */
    fun requestKeyFrame()

    fun stop()
}
