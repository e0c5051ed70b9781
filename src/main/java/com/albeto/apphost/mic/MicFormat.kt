package com.albeto.apphost.mic

/**
 * Fixed microphone wire format. 320 samples per block at 16 kHz is a 20 ms cadence and at
 * 16-bit mono makes [BYTES_PER_BLOCK] 640 bytes.
 */
object MicFormat {
    const val SAMPLE_RATE_HZ = 16_000
    const val SAMPLES_PER_BLOCK = 320
    /**
     * Each 16-bit sample takes two bytes.
     */
    const val BYTES_PER_BLOCK = SAMPLES_PER_BLOCK * 2
    const val REPORT_EVERY = 250L

    /**
     * 25 blocks of 20 ms is 500 ms, or 16,000 bytes.
     */
    const val BACKLOG_BLOCKS = 25

    /** Floor on the AudioRecord buffer (80 ms). */
    const val MIN_RECORDER_BUFFER_BYTES = BYTES_PER_BLOCK * 4

    /** Consecutive failed reads after which the recorder is treated as dead. */
    const val MAX_CONSECUTIVE_READ_ERRORS = 50
}
