package com.albeto.videohost.engine

/**
 * A registered way to open the raw encoder.
 */
interface EncoderBackend {

    /**
     * Open an encoder for this stream, or null when this backend cannot
     * encode here.
     */
    fun open(): RawEncoder?
}
