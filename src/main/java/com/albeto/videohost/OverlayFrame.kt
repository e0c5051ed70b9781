package com.albeto.videohost

// Everything an overlay plugin gets for one render frame.
data class OverlayFrame(
    val canvasWidth: Int,
    val canvasHeight: Int,
    // The center viewport inside any side column.
    val usableArea: PixelRect,
    // 0 when no side column is in this frame.
    val sideColumnWidth: Int,
    // True when no compositable source exists.
    val isIdleFrame: Boolean,
    val timeMs: Long,
)
