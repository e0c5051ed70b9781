package com.albeto.videohost

/**
 * A rectangle in whole pixels: [x], [y] is its origin corner and [width], [height] its extent.
 * Which corner is the origin (top-left on the canvas, bottom-left for GL) is up to the user.
 */
data class PixelRect(val x: Int, val y: Int, val width: Int, val height: Int)
