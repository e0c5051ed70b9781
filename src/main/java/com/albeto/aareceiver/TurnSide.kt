package com.albeto.aareceiver

/**
 * Side of a turn maneuver.
 */
enum class TurnSide {
    /**
     * No explicit codes here, so reordering entries changes each ordinal.
     */
    LEFT,
    RIGHT,
    UNSPECIFIED,
}
