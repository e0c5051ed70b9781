package com.albeto.videohost.logic

/**
 * The encoder stage's liveness bookkeeping. The caller supplies the clock and the locking.
 *
 * Silence is measured from the latest of: the canvas becoming known, an encoder being created, or
 * an encoder producing output. A freshly created encoder therefore gets a full grace period, while
 * an encoder that is gone keeps the silence growing, so a watchdog can order a recreation.
 */
class EncoderHealth {
    /** Whether the link has configured a canvas (stream settings) at least once. */
    var canvasKnown: Boolean = false
        private set

    /** Whether an encoder instance is live. */
    var encoderPresent: Boolean = false
        private set

    private var silenceSinceMs: Long? = null
    private var lastDeliveredMs: Long? = null

    /** An encoded unit was handed to the link. */
    fun onDelivered(nowMs: Long) {
        lastDeliveredMs = nowMs
    }

    fun onCanvasKnown(nowMs: Long) {
        canvasKnown = true
        if (silenceSinceMs == null) silenceSinceMs = nowMs
    }

    fun onEncoderCreated(nowMs: Long) {
        encoderPresent = true
        silenceSinceMs = nowMs
    }

    fun onEncoderGone(nowMs: Long) {
        encoderPresent = false
        if (silenceSinceMs == null) silenceSinceMs = nowMs
    }

    fun onEncoderOutput(nowMs: Long) {
        silenceSinceMs = nowMs
    }

    /** How long the encoder has been silent; 0 when the stage is not running or nothing is expected yet. */
    fun silenceMs(nowMs: Long, running: Boolean): Long {
        if (!running) return 0L
        val since = silenceSinceMs ?: return 0L
        return (nowMs - since).coerceAtLeast(0L)
    }

    /** Time since the link last took a unit; Long.MAX_VALUE before the first one. */
    fun sinceDeliveredMs(nowMs: Long): Long = lastDeliveredMs?.let { (nowMs - it).coerceAtLeast(0L) } ?: Long.MAX_VALUE
}
