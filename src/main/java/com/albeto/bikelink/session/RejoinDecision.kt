package com.albeto.bikelink.session

/**
 * Whether to keep trying to rejoin the link, or to stop and why.
 */
public enum class RejoinDecision {
    KEEP_TRYING,
    KEEP_TRYING_BIKE_GONE,
    /**
     * Both STOP values end rejoining, and the suffix gives the reason.
     */
    STOP_IGNITION_OFF,
    STOP_TIMED_OUT,
}
