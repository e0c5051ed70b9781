package com.albeto.videohost

// A point-in-time read of the stream's liveness; timestamps that never happened are NEVER.
data class HealthSnapshot(
    val running: Boolean,
    val lastPictureDecodedAtMs: Long,
    val lastAccessUnitReceivedAtMs: Long,
    val lastAccessUnitFedAtMs: Long,
    val decoderPictureSize: Size?,
    val droppedAccessUnits: Long,
    val encoderSilenceMs: Long,
    val sinceLastDeliveredMs: Long,
    val discardedEncodedUnits: Long,
    val canvasKnown: Boolean,
    val encoderPresent: Boolean,
) {
    /**
     * Long.MAX_VALUE sorts after every real timestamp, so check a field against NEVER before doing
     * arithmetic with it.
     */
    companion object { const val NEVER: Long = Long.MAX_VALUE }
}
