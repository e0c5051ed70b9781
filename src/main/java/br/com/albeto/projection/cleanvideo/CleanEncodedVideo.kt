package br.com.albeto.projection.cleanvideo

import com.albeto.videohost.StreamSettings

/**
 * The encoded-stream surface of the clean video host: configure the stream, poll encoded frames, ask
 * for a key frame, and stop.
 */
interface CleanEncodedVideo {
    fun configureStream(settings: StreamSettings)
    fun pollStream(): ByteArray?
    fun requestStreamKeyFrame()
    fun stopStream()
}
