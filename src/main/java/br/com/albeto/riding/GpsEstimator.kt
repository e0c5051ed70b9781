package br.com.albeto.riding

import br.com.albeto.lean.SensorMath
import kotlin.math.PI

/**
 * Stateful GPS→lean/speed estimator. Ticked at GPS cadence: GPS alone can't give
 * live lean, so lean is derived from the turn rate —
 * `atan(v·yawRate / g)`.
 *
 * The caller passes a wall clock as [tMs].
 */
class GpsEstimator {
    private var prevT = 0L
    private var prevHeading = 0.0
    private var prevSpeed = 0.0
    private var leanSmooth = 0.0
    private var hasPrev = false
    // Last emitted values, returned again for ticks that arrive too close to the
    // previous one or with the clock going backwards.
    private var heldLean = 0
    private var heldLeanRaw = 0
    private var heldLateralG = 0.0
    private var heldLongG = 0.0

    /**
     * One GPS-cadence tick. With no previous tick, no heading, or a speed below
     * [LeanMath.MIN_SPEED_MPS], lean and g-forces read 0 and the low-pass filter
     * resets; the state still advances. A tick within [MIN_STEP_S] of the last one
     * (or with time going backwards) returns the held result.
     */
    fun process(tMs: Long, speedMps: Double?, headingDeg: Double?): Output {
        // A null or negative speed becomes 0, which is below MIN_SPEED_MPS, so that tick takes the
        // reset branch.
        val speed = maxOf(0.0, speedMps ?: 0.0)

        var leanRawDeg = 0
        var leanDeg = 0
        var lateralG = 0.0
        var longG = 0.0
        if (hasPrev && headingDeg != null && speed >= LeanMath.MIN_SPEED_MPS) {
            val dt = (tMs - prevT) / 1000.0
            // Only moving ticks are spacing-checked. A close tick that is slow or has no heading
            // still advances the state.
            if (dt <= MIN_STEP_S) {
                if (dt < 0.0) {
                    // Clock going backwards: re-anchor time on this fix so the
                    // stream can't lock up for the duration of the offset.
                    prevHeading = headingDeg
                    prevT = tMs
                    prevSpeed = speed
                }
                // A close forward tick leaves prevT alone, so dt keeps growing until it passes
                // MIN_STEP_S. Speed stays live; the other fields are held.
                return Output(heldLean, LeanMath.jsRound(speed * 3.6), heldLateralG, heldLongG, heldLeanRaw)
            }
            // Heading 350° to 10° over 1 s gives +20°, about 0.349 rad/s. At 10 m/s that yields
            // about 19.6° of lean.
            val yaw = LeanMath.headingDeltaDeg(prevHeading, headingDeg) * PI / 180.0 / dt
            val raw = LeanMath.leanFromTurn(speed, yaw)
            leanRawDeg = LeanMath.jsRound(raw)
            leanSmooth = LeanMath.lowPass(leanSmooth, raw, LeanMath.ALPHA)
            leanDeg = LeanMath.jsRound(SensorMath.deadZone(leanSmooth, LeanMath.GPS_DEAD_ZONE_DEG))
            lateralG = LeanMath.twoDecimals(yaw * speed / LeanMath.G)
            longG = LeanMath.twoDecimals((speed - prevSpeed) / dt / LeanMath.G)
        } else {
            // Resets the low-pass filter.
            leanSmooth = 0.0
        }

        // A fix without heading keeps the previous heading. The first tick without one anchors at
        // 0.
        prevHeading = headingDeg ?: (if (hasPrev) prevHeading else 0.0)
        prevT = tMs
        prevSpeed = speed
        hasPrev = true
        heldLean = leanDeg
        heldLeanRaw = leanRawDeg
        heldLateralG = lateralG
        heldLongG = longG
        return Output(leanDeg, LeanMath.jsRound(speed * 3.6), lateralG, longG, leanRawDeg)
    }

    data class Output(
        val leanDeg: Int,
        val speedKmh: Int,
        val lateralG: Double,
        val longG: Double,
        /** Pre-deadzone signed reading. */
        val leanRawDeg: Int = leanDeg,
    )

    private companion object {
        // Minimum tick interval in seconds; closer ticks return the held result.
        const val MIN_STEP_S = 0.05
    }
}
