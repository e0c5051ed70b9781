package com.albeto.videohost

/**
 * Per-edge screen margins; every edge is zero unless given.
 */
data class ScreenMargins(
    val top: Int = 0,
    val bottom: Int = 0,
    val left: Int = 0,
    val right: Int = 0,
) {
    companion object {
        /**
         * All-zero margins; data-class equality makes it equal to any ScreenMargins().
         */
        val NONE = ScreenMargins()
    }
}
