package com.albeto.videohost

// A captured canvas as packed ARGB pixels, together with the right side-column width
// the frame was sampled with.
class CaptureResult(
    val width: Int,
    val height: Int,
    val sideColumnWidth: Int,
    val argb: IntArray,
)
