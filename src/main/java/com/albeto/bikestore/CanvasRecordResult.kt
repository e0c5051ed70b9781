package com.albeto.bikestore

/**
 * Outcome of recording a measured native canvas size ([DashMemory.recordCanvasSize]).
 */
enum class CanvasRecordResult {
    /** The size was out of range; nothing stored. */
    IGNORED,
    /** First observation or a genuine change; stored. */
    CHANGED,
    /** Identical to what is stored; nothing written. */
    UNCHANGED
}
