/*
 * Microphone stream settings; the defaults of 640 bytes at 16 kHz, 16-bit mono make 20 ms per
 * message.
 */
package com.albeto.aareceiver

data class MicrophoneConfig(
    val channel: Int = 7,
    val sampleRate: Int = 16000,
    val bitsPerSample: Int = 16,
    val channelCount: Int = 1,
    val bytesPerMessage: Int = 640,
)
