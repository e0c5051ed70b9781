package com.albeto.videohost.logic

import com.albeto.videohost.PixelRect

/**
 * Where the decoded picture lands on the canvas, as computed by [Geometry].
 *
 * * [picture] is the rect the picture is drawn into.
 * * [usableArea] is the canvas minus the screen margins.
 * * [pictureArea] is the usable area minus the side column.
 * * [canvasClip] starts at the canvas origin and spans the full canvas, or
 *   stops at the picture area's right edge when there is a side column.
 * * [areaClip] is the picture area clipped to the canvas.
 */
data class Placement(
    val picture: PixelRect,
    val usableArea: PixelRect,
    val pictureArea: PixelRect,
    val canvasClip: PixelRect,
    val areaClip: PixelRect,
)
