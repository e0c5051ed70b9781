/*
 * Pairs each protocol code with a pixel width and height, which VideoConfig reads to derive
 * margins and density.
 */
package com.albeto.aareceiver

/**
 * Video resolutions with their protocol codes.
 */
enum class VideoResolution(val code: Int, val width: Int, val height: Int) {
    W800_H480(0x01, 800, 480),
    W1280_H720(0x02, 1280, 720),
    W1920_H1080(0x03, 1920, 1080),
    W2560_H1440(0x04, 2560, 1440),
    W3840_H2160(0x05, 3840, 2160),
    /**
     * These portrait entries mirror the landscape ones above with width and height swapped.
     */
    W720_H1280(0x06, 720, 1280),
    W1080_H1920(0x07, 1080, 1920),
    W1440_H2560(0x08, 1440, 2560),
    W2160_H3840(0x09, 2160, 3840),
}
