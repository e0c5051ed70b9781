package br.com.albeto.sim

import kotlin.math.PI
import kotlin.math.atan

/**
 * Rider lean for sim playback, from the *kinematic* turn rate + ground speed:
 * lean ≈ atan(v·(dψ/dt) / g).
 */
class SimLean(
    private val maxDeg: Double = 45.0,
    /** Time constant (s) with which the lean follows its target instead of jumping to it. */
    private val tauSec: Double = 1.5,
) {
    private var leanDeg = 0.0

    /**
     * Update with the change in heading since the last call (degrees, signed) over [dtSec], and the
     * current ground [speedMps]. Returns the lean angle in degrees (signed).
     */
    fun update(headingChangeDeg: Double, speedMps: Double, dtSec: Double): Double {
        // A zero or negative dtSec leaves the lean unchanged.
        if (dtSec > 0.0) {
            val turnRateRad = (headingChangeDeg * PI / 180.0) / dtSec
            // Example: 10 m/s turning 30°/s (0.524 rad/s) gives atan(0.534) ≈ 28°.
            val targetDeg = atan(speedMps * turnRateRad / G) * 180.0 / PI
            val target = targetDeg.coerceIn(-maxDeg, maxDeg)
            // First-order lag. With dt 0.5 s and tau 1.5 s, a third of the gap closes; a dt of at
            // least tau snaps to the target.
            leanDeg += (target - leanDeg) * (dtSec / tauSec).coerceIn(0.0, 1.0)
        }
        return leanDeg
    }

    val currentDeg: Double get() = leanDeg

    companion object {
        private const val G = 9.81

        /** Signed heading change from [fromDeg] to [toDeg], normalised to [-180, 180). */
        fun headingChangeDeg(fromDeg: Double, toDeg: Double): Double =
            ((toDeg - fromDeg) % 360 + 540) % 360 - 180
    }
}
