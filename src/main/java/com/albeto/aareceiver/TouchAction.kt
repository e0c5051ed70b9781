package com.albeto.aareceiver

/**
 * Touch event action codes.
 */
enum class TouchAction(val code: Int) {
    /**
     * Each [code] is fixed explicitly, so reordering entries leaves codes unchanged.
     */
    DOWN(0),
    UP(1),
    MOVE(2),
    CANCEL(3),
    OUTSIDE(4),
    POINTER_DOWN(5),
    POINTER_UP(6),
}
