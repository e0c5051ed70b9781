package com.albeto.aareceiver

/**
 * Single-use microphone source feeding headunit-microphone frames for one microphone request.
 */
interface MicrophoneSource {
    /**
     * Start capturing for a single mic request. Returns false if capturing could not be started.
     */
    fun open(noiseCancellation: Boolean, echoCancellation: Boolean): Boolean
    /**
     * Call after a successful open to stop capturing for that request.
     */
    fun close()
}
