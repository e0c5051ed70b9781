package br.com.albeto.ownscreen

// Frame-rate and bitrate limits for a projection, with an optional stop reason or warning.
data class PowerPlan(
    val maxFps: Int,
    val bitrateBps: Int,
    // Non-null when the session has to stop.
    val stopMessage: String? = null,
    // An optional warning that does not stop the session.
    val batteryWarning: String? = null,
) {
    /**
     * True exactly when a stop message is set; a battery warning alone never stops the session.
     */
    val stop: Boolean get() = stopMessage != null
}
