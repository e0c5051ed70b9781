package com.albeto.videohost

/**
 * A picture size in pixels. Sizes read from a bitstream or announced by a peer can be zero or
 * negative, so [isValid] tells a usable one apart before anything is configured with it.
 */
data class Size(val width: Int, val height: Int) {
    /** True when both sides are positive. */
    val isValid: Boolean get() = width > 0 && height > 0
}
