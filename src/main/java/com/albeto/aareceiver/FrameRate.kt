package com.albeto.aareceiver

/**
 * The head unit's frame rate. The wire code is the *reverse* of the human rate: the lower code
 * (60 fps) is the higher rate.
 */
enum class FrameRate(val code: Int) {
    /**
     * The wire carries code, not the enum ordinal or the fps number.
     */
    FPS_60(1),
    FPS_30(2),
}
