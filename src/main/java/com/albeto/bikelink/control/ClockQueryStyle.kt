package com.albeto.bikelink.control

/** How the phone asks the dash for its clock once the dash has accepted the phone. */
enum class ClockQueryStyle {
    /** A [ControlType.CLOCK_QUERY] with no body. */
    EMPTY,
}
