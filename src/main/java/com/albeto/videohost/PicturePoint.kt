package com.albeto.videohost

/** A pixel of the sampled source picture, measured from its top-left corner. */
data class PicturePoint(val x: Int, val y: Int)
