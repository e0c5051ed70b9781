package com.albeto.bikelink.model

/**
 * Touch state of a model; LOCKED still means touch hardware exists.
 */
enum class TouchSupport {
    /** The model has no touch hardware. */
    NONE,

    /** Touch is available. */
    AVAILABLE,

    /** Touch hardware exists but is held off. */
    LOCKED,
}
