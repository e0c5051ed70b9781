package com.albeto.aareceiver

/**
 * One touch pointer with its position and a per-finger [id].
 */
data class TouchPointer(
    val x: Int,
    val y: Int,
    /** Finger id. */
    val id: Int,
)
