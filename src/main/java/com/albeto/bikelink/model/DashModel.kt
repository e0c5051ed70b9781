package com.albeto.bikelink.model

/**
 * Everything the app knows about a dashboard model: identity, the raw `DashInfo` fingerprint, and the
 * per-model geometry/quirks.
 */
data class DashModel(
    val id: String,
    val displayName: String,
    val hasObservedCapture: Boolean,
    /** Full-screen encode size. */
    val canvas: CanvasSize?,
    val touch: TouchSupport,
    /** Null when the model's radio mode is unknown. */
    val wifiMode: WifiMode?,
    /** WeLink supportFunction bits. */
    val extraFeatures: Int,
    val tuning: VideoTuning,
    /** Top inset in device px. 0 = no inset. */
    val topInsetPx: Int = 0,
    /** Raw `DashInfo` fingerprint that confirms this model. */
    val signals: List<Signal> = emptyList(),
    /** Device codes for this model, read off the QR token. */
    val qrModelIds: Set<String> = emptySet(),
    /** Video feature code announced to the dash with the stream; 0 = none. */
    val videoFeatures: Int = 0,
) {
    /**
     * Exact, case-sensitive match on id, so any other id, even "Unknown", counts as a known model.
     */
    val isUnknown: Boolean get() = id == "unknown"
}
