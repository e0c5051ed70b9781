package com.albeto.videohost

// Where encoded units come from.
interface EncodedOutput {
    fun configure(settings: StreamSettings)

    /**
     * A null result means this call returned no encoded unit.
     */
    fun poll(): ByteArray?

    fun requestKeyFrame()

    fun stop()
}
