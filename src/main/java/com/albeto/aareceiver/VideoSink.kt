package com.albeto.aareceiver

/**
 * Receives the video stream: codec configuration, access units, and stream
 * start/stop notifications.
 */
interface VideoSink {
    /**
     * Called with the codec configuration.
     */
    fun onCodecConfig(config: CodecConfig)

    /**
     * Called when a new stream episode starts. [configIndex] identifies the
     * configuration in use.
     */
    fun onStreamStart(epoch: Int, configIndex: Int) {}

    /**
     * Called for every access unit.
     */
    fun onAccessUnit(unit: AccessUnit)

    /**
     * Called when the current stream episode ends.
     */
    fun onStreamStop() {}
}
