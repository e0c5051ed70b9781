package com.albeto.apphost.handlebar

/**
 * A raw key event, reduced to what the rules need: the key, whether it is the
 * down edge, and its repeat count.
 */
data class MediaKeyPress(
    val keyCode: Int,
    val isDown: Boolean,
    val repeatCount: Int,
)
