package br.com.albeto.recovery

/**
 * What the watchdog should do this tick. The caller maps these to side effects,
 * keeping the tick itself pure.
 */
enum class StallVerdict {
    /** Nothing to do. */
    NONE,

    /** Sustained stall — rebuild the session. */
    RESTART,

    /** A stall was seen but no restart is issued. */
    SUPPRESSED,
}
