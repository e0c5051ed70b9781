/*
 * Keeps a pocket phone's zero-lean gravity direction (up) current without user action. onGps marks
 * the ride as moving and as straight, using speed, heading rate and change in speed. It discards
 * the StillDetector window whenever a fix is not straight. onGyro low-passes the gyro and feeds
 * the detector only while straight. onGravity eases up toward target and reports Moved when
 * gravity strays too far for too long; otherwise it feeds the detector and rezeroes from its
 * averaged gravity. The first zero replaces up at once, while later zeros only move target.
 */
package br.com.albeto.lean

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.max

/**
 * Redefine o "lean zero" automaticamente no bolso.
 *
 * A prova de que está reto vem do GPS:
 * 1. velocidade real e quase constante;
 * 2. rumo estável;
 * 3. aceleração ao longo do rumo perto de zero.
 * Só então a gravidade média daquele trecho vira o novo zero.
 */
class PocketAutoZero(
    initialZero: Vec3?,
) {
    /**
     * OK only when initialZero is non-null and unit() gives a vector; up uses the same test.
     */
    var state: ZeroState = if (initialZero?.unit() != null) ZeroState.OK else ZeroState.NO_ZERO
        private set
    var up: Vec3? = initialZero?.unit()
        private set

    /**
     * Goal that smooth() eases up toward; it equals up until a later rezero moves it.
     */
    private var target: Vec3? = up

    private var lastFixMs: Long = -1L
    private var speedMps = 0.0
    private var lastSpeed = 0.0
    private var lastHeading: Double? = null
    private var moving = false
    private var gpsStraight = false
    private var detector = newDetector()

    private var lastGyroNs = 0L
    private var lastGravNs = 0L
    private var filteredGyro = Vec3(0.0, 0.0, 0.0)
    private var lastRezeroNs: Long? = null
    private var deviationSinceNs: Long? = null

    fun onGps(tMs: Long, speedMps: Double?, headingDeg: Double?) {
        val dt = if (lastFixMs < 0) 0.0 else (tMs - lastFixMs) / 1000.0
        val currentSpeed = speedMps ?: -1.0
        // Both rates fall back to MAX_VALUE on the first fix, on a missing value, or on fixes
        // under 0.2 s or over 2.5 s apart, so such a fix is never straight. Example: heading 350
        // then 10 one second later gives angleDiff 20, which is 20 °/s and above the 3 °/s limit.
        val headingRate = if (headingDeg != null && lastHeading != null && dt in 0.2..MAX_GPS_DT_S) {
            abs(angleDiff(headingDeg, lastHeading!!)) / dt
        } else {
            Double.MAX_VALUE
        }
        val accel = if (dt in 0.2..MAX_GPS_DT_S && currentSpeed >= 0.0) {
            abs(currentSpeed - lastSpeed) / dt
        } else {
            Double.MAX_VALUE
        }

        // Example: speeds of 10 then 11 m/s one second apart give 1 m/s², which is within 1.5.
        gpsStraight = currentSpeed >= MIN_SPEED_MPS &&
            headingRate <= MAX_STRAIGHT_HEADING_DEG_S &&
            accel <= MAX_STRAIGHT_ACCEL_MPS2
        moving = currentSpeed >= MIN_SPEED_MPS
        // Any non-straight fix throws away the gravity average collected so far.
        if (!gpsStraight) {
            detector = newDetector()
        }
        if (!moving) {
            deviationSinceNs = null
        }
        lastFixMs = tMs
        this.speedMps = max(0.0, currentSpeed)
        lastSpeed = max(0.0, currentSpeed)
        lastHeading = headingDeg
    }

    fun onGyro(tNanos: Long, gyro: Vec3) {
        val dt = if (lastGyroNs == 0L) 0.0 else (tNanos - lastGyroNs) / 1e9
        lastGyroNs = tNanos
        // The first sample, or a gap over 1 s, resets the filter to the raw reading and skips the
        // detector.
        if (dt <= 0.0 || dt > 1.0) {
            filteredGyro = gyro
            return
        }
        // At 100 Hz, k = 0.01 / 0.31 ≈ 0.032.
        val k = dt / (GYRO_TAU_S + dt)
        filteredGyro += (gyro - filteredGyro) * k
        if (gpsStraight) detector.onGyro(tNanos, filteredGyro)
    }

    /**
     * Chame a cada amostra de gravidade. [leanDeg] é a inclinação atual já
     * suavizada; ela só define quanto movimento b precisa existir para dúvida.
     */
    fun onGravity(tNanos: Long, g: Vec3, leanDeg: Double = 0.0): ZeroEvent? {
        val dt = if (lastGravNs == 0L) 0.0 else (tNanos - lastGravNs) / 1e9
        lastGravNs = tNanos
        smooth(dt)

        // Runs before the straight test, so Moved can fire on curves too.
        val moved = watchForMove(tNanos, g, abs(leanDeg))
        if (moved != null) return moved

        if (!gpsStraight) return null
        // A norm outside 9.01..10.61 m/s² means extra acceleration, so the window restarts.
        if (kotlin.math.abs(g.norm - SensorMath.G) > MAX_NORM_DEVIATION) {
            detector = newDetector()
            return null
        }

        detector.onGravity(tNanos, g)
        val measured = detector.result ?: return null
        // A new detector makes each rezero need a full fresh 1.8 s window.
        detector = newDetector()
        return rezero(tNanos, measured)
    }

    private fun rezero(tNanos: Long, average: Vec3): ZeroEvent? {
        val measured = average.unit() ?: return null
        val currentUp = up
        // diff is null when there is no valid zero (none yet, or SUSPECT), so that case skips the
        // 3° and 10 s checks.
        val diff = currentUp?.takeIf { state == ZeroState.OK }?.let { angleDeg(it, measured) }
        if (diff != null && diff < MIN_DIFF_DEG) return null

        val lastRezero = lastRezeroNs
        if (diff != null && lastRezero != null && (tNanos - lastRezero) / 1e9 < LOCK_S) return null

        lastRezeroNs = tNanos
        deviationSinceNs = null
        target = measured
        // Otherwise only target changes, and smooth() walks up over to it.
        if (state != ZeroState.OK || currentUp == null) up = measured
        state = ZeroState.OK
        return ZeroEvent.Redone(diff, speedMps * 3.6, measured * SensorMath.G)
    }

    private fun watchForMove(tNanos: Long, g: Vec3, leanAbs: Double): ZeroEvent? {
        val currentUp = up
        if (state != ZeroState.OK || currentUp == null || !moving) {
            deviationSinceNs = null
            return null
        }
        val now = g.unit() ?: return null
        val deviation = angleDeg(currentUp, now)
        // Example: at 20° lean the limit is 35°. A 36° deviation held for 0.6 s sets SUSPECT,
        // after which the first check returns null until a rezero.
        if (deviation <= leanAbs + MOVED_LIMIT_DEG) {
            deviationSinceNs = null
            return null
        }
        val since = deviationSinceNs ?: tNanos.also { deviationSinceNs = it }
        if ((tNanos - since) / 1e9 < MOVED_WINDOW_S) return null

        state = ZeroState.SUSPECT
        deviationSinceNs = null
        detector = newDetector()
        return ZeroEvent.Moved
    }

    private fun smooth(dt: Double) {
        val currentUp = up ?: return
        val goal = target ?: return
        if (dt <= 0.0 || dt > 1.0 || currentUp == goal) return
        // At 50 Hz, k = 0.02 / 0.72 ≈ 0.028 per sample.
        val k = dt / (REZERO_TAU_S + dt)
        up = (currentUp + (goal - currentUp) * k).unit() ?: goal
    }

    private fun newDetector() = StillDetector(
        windowS = STRAIGHT_WINDOW_S,
        gravityLimit = STRAIGHT_GRAVITY_LIMIT,
        gyroLimit = STRAIGHT_GYRO_LIMIT,
    )

    companion object {
        const val MIN_SPEED_MPS = 5.0 / 3.6
        const val MIN_DIFF_DEG = 3.0
        const val LOCK_S = 10.0
        const val MAX_STRAIGHT_HEADING_DEG_S = 3.0
        const val MAX_STRAIGHT_ACCEL_MPS2 = 1.5
        const val STRAIGHT_WINDOW_S = 1.8
        const val MAX_NORM_DEVIATION = 0.8
        const val STRAIGHT_GRAVITY_LIMIT = 0.6
        const val STRAIGHT_GYRO_LIMIT = 0.2
        const val MOVED_LIMIT_DEG = 15.0
        const val MOVED_WINDOW_S = 0.6
        const val REZERO_TAU_S = 0.7
        const val GYRO_TAU_S = 0.3

        private const val MAX_GPS_DT_S = 2.5

        @JvmStatic
        fun angleDeg(a: Vec3, b: Vec3): Double {
            val ua = a.unit() ?: return 0.0
            val ub = b.unit() ?: return 0.0
            // Clamping keeps acos defined when rounding pushes the dot product past ±1.
            return acos(ua.dot(ub).coerceIn(-1.0, 1.0)) * 180.0 / PI
        }

        @JvmStatic
        fun angleDiff(a: Double, b: Double): Double {
            // Wraps into (-180, 180]; 10 minus 350 is -340, which becomes 20.
            var diff = (a - b) % 360.0
            if (diff > 180.0) diff -= 360.0
            if (diff <= -180.0) diff += 360.0
            return diff
        }
    }
}
