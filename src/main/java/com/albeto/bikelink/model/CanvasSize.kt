package com.albeto.bikelink.model

/** A dash canvas in pixels. Unlike bikestore's, it takes any size, so bikelink needs no app package. */
data class CanvasSize(val width: Int, val height: Int)
