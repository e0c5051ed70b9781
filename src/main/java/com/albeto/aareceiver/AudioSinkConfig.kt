package com.albeto.aareceiver

/** Audio sink settings; defaults to 16 kHz, 16 bit, mono PCM with 16 unacknowledged frames. */
data class AudioSinkConfig(
    val channel: Int = 5,
    val streamKind: Int = 2,
    val sampleRate: Int = 16_000,
    val bitsPerSample: Int = 16,
    val channelCount: Int = 1,
    val maxUnacknowledged: Int = 16,
)
