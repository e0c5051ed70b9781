package com.albeto.bikelink.model

/**
 * Everything the app knows about a dashboard model: identity, the raw `DashInfo` fingerprint, and the
 * per-model geometry/quirks.
 */
data class DashModel(
    val id: String,
    val description: String,
    val verified: Boolean,
    /** Full-screen encode size. */
    val expectedCanvas: CanvasSize?,
    val touch: TouchSupport,
    /** Null when the model's radio mode is unknown. */
    val wifiMode: WifiMode?,
    /** WeLink supportFunction bits. */
    val supportFunction: Int,
    val video: VideoTuning,
    /** Top inset in device px. 0 = no inset. */
    val topInsetPx: Int = 0,
    /** Raw `DashInfo` fingerprint that confirms this model. */
    val signals: List<Signal> = emptyList(),
    /** Device codes for this model, read off the QR token. */
    val qrModelIds: Set<String> = emptySet(),
) {
    /**
     * Exact, case-sensitive match on id, so any other id, even "Unknown", counts as a known model.
     */
    val isUnknown: Boolean get() = id == "unknown"
}
