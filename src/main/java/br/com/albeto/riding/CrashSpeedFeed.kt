package br.com.albeto.riding

/**
 * The crash shock detector's speed feed (pure). The reported speed is trusted only
 * under a usable accuracy: when the horizontal accuracy is worse than 30 m (or NaN),
 * the detector is fed a **null** speed and falls back to accel-only. An unknown
 * accuracy (null) does NOT gate.
 */
object CrashSpeedFeed {
    /**
     * The speed to feed the crash detector: null when the accuracy is known and too
     * poor; otherwise [sampleSpeedKmh] when a speed was reported, else **NaN**.
     */
    @JvmStatic
    fun speedKmh(accuracyM: Double?, hasSpeed: Boolean, sampleSpeedKmh: Float): Float? {
        // NaN fails every comparison, so without isNaN a NaN accuracy would pass the 30 m gate as
        // usable.
        if (accuracyM != null && (accuracyM.isNaN() || accuracyM > 30.0)) return null
        return if (hasSpeed) sampleSpeedKmh else Float.NaN
    }
}
