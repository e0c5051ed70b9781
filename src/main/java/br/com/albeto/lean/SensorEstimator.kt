/*
 * Turns gyro, gravity and speed samples into a displayed lean angle. onGravity and onSpeed only
 * store the latest values. onGyro drives time, updates the gyro bias, computes a target lean and
 * feeds it to a fast raw filter and a slower screen filter. Mounted mode blends gyro-derived lean
 * with gravity roll by speed, while pocket mode uses the gyro alone.
 */
package br.com.albeto.lean

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.round

class SensorEstimator(cal: Calibration, val mode: SensorMode = SensorMode.MOUNTED) {
    /** Ao trocar a calibração, os filtros recomeçam do zero. */
    var calibration: Calibration = cal
        set(v) {
            field = v
            // Setting lastT back to 0 makes the next gyro sample only restart timing.
            resetFilters()
        }

    private val pocket get() = mode == SensorMode.POCKET
    private val deadZone get() = if (pocket) POCKET_DEAD_ZONE_DEG else 0.0

    private var rawDeg = 0.0
    private var smoothDeg = 0.0
    private var lastT = 0L
    /**
     * Starting at cal.up makes the gravity roll 0 before any sample arrives.
     */
    private var gravity: Vec3 = cal.up
    private var speedMps = 0.0
    var zeroValid = true
    private var gyroBias = Vec3(0.0, 0.0, 0.0)

    val leanDeg: Int get() = roundDeg(smoothDeg)
    val leanRawDeg: Int get() = roundDeg(rawDeg)

    /** Troca a calibração preservando a inclinação visível para não dar pulo. */
    fun adjustCalibration(cal: Calibration) {
        // Saved before the setter wipes the filters and restored after, so the shown lean keeps
        // its value.
        val raw = rawDeg; val smooth = smoothDeg; val t = lastT
        calibration = cal
        rawDeg = raw; smoothDeg = smooth; lastT = t
    }

    fun onGravity(g: Vec3) {
        gravity = g
    }

    fun onSpeed(mps: Double) {
        if (mps.isNaN()) return
        speedMps = max(0.0, mps)
    }

    fun onGyro(tNanos: Long, gyro: Vec3) {
        val dt = if (lastT == 0L) 0.0 else (tNanos - lastT) / 1e9
        lastT = tNanos
        if (dt <= 0.0 || dt > 1.0) return

        // Só atualiza o bias quando parado e, no bolso, com pouco giro.
        val active = pocket && !((gyro - gyroBias).norm < QUIET_GYRO_RAD_S)
        if (speedMps < STILL_SPEED_MPS && !active) {
            val k = dt / (5.0 + dt)
            gyroBias += (gyro - gyroBias) * k
        }

        val target = if (pocket) pocketTarget(gyro) else mountedTarget(gyro)
        val rawTau = if (pocket) POCKET_RAW_TAU_S else RAW_TAU_S
        val screenTau = if (pocket) POCKET_SCREEN_TAU_S else SCREEN_TAU_S
        rawDeg = SensorMath.lowPass(rawDeg, target, dt, rawTau)
        smoothDeg = SensorMath.lowPass(smoothDeg, target, dt, screenTau)
    }

    private fun mountedTarget(gyro: Vec3): Double {
        // Example: at 3.5 m/s t = 0.5, giving an even mix of gyro lean and gravity roll.
        val t = SensorMath.turnWeight(speedMps)
        return t * SensorMath.leanFromGyro(calibration, gyro - gyroBias, speedMps) +
            (1 - t) * SensorMath.rollFromGravity(calibration, gravity)
    }

    private fun pocketTarget(gyro: Vec3): Double {
        val t = SensorMath.turnWeight(
            speedMps,
            POCKET_MIN_SPEED_MPS,
            POCKET_FULL_SPEED_MPS,
        )
        // At or below 10 km/h, or with zeroValid false, pocket lean is held at 0.
        if (t <= 0.0 || !zeroValid) return 0.0
        return t * SensorMath.leanFromGyro(
            calibration,
            gyro - gyroBias,
            speedMps,
            POCKET_MIN_SPEED_MPS,
        )
    }

    private fun resetFilters() {
        rawDeg = 0.0
        smoothDeg = 0.0
        lastT = 0L
    }

    private fun roundDeg(x: Double): Int {
        val shown = SensorMath.deadZone(x, deadZone)
        // Example: in pocket mode 1.9° shows 0 and 2.6° shows 3.
        if (abs(shown) < 0.5) return 0
        return round(shown).toInt()
    }

    companion object {
        const val STILL_SPEED_MPS = 0.5
        const val QUIET_GYRO_RAD_S = 0.05
        const val RAW_TAU_S = 0.25
        const val SCREEN_TAU_S = 0.6
        const val POCKET_MIN_SPEED_MPS = 10.0 / 3.6
        const val POCKET_FULL_SPEED_MPS = 15.0 / 3.6
        const val POCKET_DEAD_ZONE_DEG = 2.0
        const val POCKET_RAW_TAU_S = 0.4
        const val POCKET_SCREEN_TAU_S = 0.9
    }
}
