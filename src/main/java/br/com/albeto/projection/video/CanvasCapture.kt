package br.com.albeto.projection.video

import kotlin.ranges.coerceAtLeast

/** The captured frame plus the width of its card-column strip. */
class CanvasCapture(
    val pixels: IntArray,
    val w: Int,
    val h: Int,
    val stripW: Int,
) { val aaW: Int get() = (w - stripW).coerceAtLeast(1) }
