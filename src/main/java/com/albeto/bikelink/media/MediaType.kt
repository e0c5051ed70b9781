/*
 * Integer codes for media-stream messages, matched against the 16-bit type field of each message
 * header.
 */
package com.albeto.bikelink.media

/**
 * Message-type registry for the media stream.
 */
object MediaType {
    const val PULL_FRAME = 114
    const val START_STREAM = 112
    const val EXTENDED_CONFIG = 96
    const val HEARTBEAT = 64
    const val VERSION = 48
    const val TOUCH = 32
    const val CANVAS = 16
    const val ALT_START = 128
}
