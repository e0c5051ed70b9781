package br.com.albeto.lean

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.round
import kotlin.math.sin
import kotlin.math.tan

/**
 * Trust machine for the mounted zero. It accepts a zero on a straight at a steady speed, rejects it
 * after a one-second move away from it, reports a saved zero that differs from a straight once,
 * refines an automatic zero in small steps and emits not-trusted reminders. It only decides when the
 * measured gravity can be taken as the upright vector.
 */
class MountedZeroPolicy(savedZero: Vec3?) {

    /**
     * Only a saved zero with a usable direction (unit() not null) starts as SAVED; a zero-length
     * or missing vector starts WAITING.
     */
    var trust: ZeroTrust = if (savedZero?.unit() != null) {
        ZeroTrust.SAVED
    } else {
        ZeroTrust.WAITING
    }
        private set

    var up: Vec3? = savedZero?.unit()
        private set

    val trusted: Boolean get() = trust != ZeroTrust.WAITING

    // Latest gravity direction, used as the yaw axis for the gyro samples of a candidate window.
    private var gravityUnit: Vec3? = null

    // Low-pass filtered gyro (EMA, tau GYRO_TAU_S), for the spin check.
    private var filteredGyro = Vec3(0.0, 0.0, 0.0)
    private var lastGyroNs = 0L

    // GPS state, set by onGps.
    private var lastFixMs: Long = -1L; private var lastSpeed = -1.0; private var lastHeading: Double? = null
    private var speedMps = 0.0
    private var gpsStraight = false

    // Candidate window of gravity samples taken on a straight, with the yaw rate summed over it.
    private var windowStartNs = 0L; private var windowSum = Vec3(0.0, 0.0, 0.0)
    private var windowN = 0
    private var yawSum = 0.0; private var yawN = 0

    // Gravity samples count only while a GPS fix was first seen no more than MAX_GPS_DT_S ago.
    private var gpsSeq = 0L; private var seenGpsSeq = -1L; private var seenGpsAtNs = 0L

    // A move away from the current zero drops trust only after it persists for MOVED_WINDOW_S.
    private var movedSinceNs: Long? = null
    private var pendingRefineDeg = 0.0
    private var lastRefineLogNs: Long? = null
    private var lastNotTrustedLogNs: Long? = null
    private var savedDiffersSaid = false

    companion object {
        const val GYRO_TAU_S = 0.3

        private const val MIN_UP_Y = -0.5     // unit().y
        private const val MIN_UP_Z = -0.26
        const val GYRO_LIMIT = 0.2            // rad/s
        private const val MIN_GPS_DT_S = 0.2
        private const val MAX_GPS_DT_S = 2.5

        /** Minimum GPS speed for a straight. */
        const val MIN_SPEED_KMH = 15.0
        /** Above this speed the move check allows for the current lean. */
        const val MOVING_SPEED_KMH = 5.0
        const val WINDOW_S = 3.0
        const val MAX_ACCEL_MPS2 = 1.0
        const val MAX_NORM_DEVIATION = 0.8
        const val GRAVITY_LIMIT = 0.6
        const val MAX_STRAIGHT_LEAN_DEG = 3.0

        // Lateral acceleration that leans the bike by MAX_STRAIGHT_LEAN_DEG.
        val MAX_LATERAL_MPS2: Double = tan(MAX_STRAIGHT_LEAN_DEG * PI / 180.0) * SensorMath.G

        const val MAX_HEADING_RATE_DEG_S = 3.0

        const val REACQUIRE_DEG = 15.0
        // A move is detected against the current lean plus a margin while moving, against a fixed
        // angle when stopped, and must persist for MOVED_WINDOW_S.
        const val MOVED_MARGIN_DEG = 15.0
        const val STOPPED_MOVED_DEG = 30.0
        const val MOVED_WINDOW_S = 1.0
        const val MAX_STEP_DEG = 1.0
        const val MIN_REFINE_DEG = 0.5
        const val LOG_INTERVAL_S = 60.0

        @JvmStatic
        fun plausibleMount(up: Vec3): Boolean {
            val u = up.unit() ?: return false
            // A direction is accepted only if its unit z is at least MIN_UP_Z and its unit y is at
            // least MIN_UP_Y.
            return u.z >= MIN_UP_Z && u.y >= MIN_UP_Y
        }

        @JvmStatic
        fun rotateToward(a: Vec3, b: Vec3, fraction: Double): Vec3 {
            val ua = a.unit() ?: return b
            val ub = b.unit() ?: return ua
            val angle = PocketAutoZero.angleDeg(ua, ub) * PI / 180.0
            // Nearly equal directions return b directly, so the slerp below never divides by
            // sin(0).
            if (angle < 1e-9) return ub
            val t = fraction.coerceIn(0.0, 1.0)
            val sina = sin(angle)
            // Slerp between the unit vectors. For example, fraction 0.25 on a 4° gap gives a point
            // 1° from a.
            return (ua * (sin((1.0 - t) * angle) / sina) + ub * (sin(t * angle) / sina)).unit() ?: ub
        }

        @JvmStatic
        fun logText(event: MountedZeroEvent): String = when (event) {
            is MountedZeroEvent.Accepted -> {
                val speed = "${round(event.speedKmh).toInt()} km/h"
                if (event.replacedDeg == null) {
                    "provisional zero accepted on a straight ($speed)"
                } else {
                    "provisional zero accepted on a straight ($speed; the phone moved " +
                        "${halfDeg(event.replacedDeg)}\u00b0 on its holder)"
                }
            }

            is MountedZeroEvent.Refined -> "zero refined ${halfDeg(event.totalDeg)}\u00b0 on straights"

            is MountedZeroEvent.NotTrusted -> when (event.reason) {
                NotTrustedReason.NO_ZERO -> "zero not trusted yet: lean hidden until a straight at a steady speed"
                NotTrustedReason.PHONE_MOVED ->
                    "zero not trusted yet: the phone moved \u2014 lean hidden until the next straight"
            }

            is MountedZeroEvent.SavedDiffers -> "saved zero differs ${halfDeg(event.diffDeg)}\u00b0 " +
                "from a straight (kept; recalibrate with the bike upright)"
        }

        private fun halfDeg(x: Double): String {
            val rounded = round(x * 2.0) / 2.0
            // Rounds to the nearest half degree and drops ".0". For example, 2.26 gives "2.5" and
            // 2.9 gives "3".
            return if (rounded == round(rounded)) rounded.toInt().toString() else rounded.toString()
        }
    }

    // GPS: decides whether the rider is on a straight. Straightness comes from the trajectory
    // (heading rate times speed = lateral acceleration) between two fixes a valid interval apart,
    // with a steady speed.
    fun onGps(tMs: Long, speedMps: Double?, headingDeg: Double?) {
        // The first fix has no previous fix, so dtS is -1, the fix is invalid and it cannot be a
        // straight.
        val dtS = if (lastFixMs < 0) -1.0 else (tMs - lastFixMs) / 1000.0
        val valid = dtS in MIN_GPS_DT_S..MAX_GPS_DT_S
        val speed = if (speedMps != null && !speedMps.isNaN()) speedMps else -1.0
        val prevSpeed = lastSpeed

        val coherentSpeed = valid && speed >= 0.0 && prevSpeed >= 0.0 &&
            abs(speed - prevSpeed) / dtS <= MAX_ACCEL_MPS2
        val coherentHeading = valid && headingDeg != null && lastHeading != null &&
            (abs(PocketAutoZero.angleDiff(headingDeg, lastHeading!!)) / dtS).let { rate ->
                rate <= MAX_HEADING_RATE_DEG_S &&
                    rate * PI / 180.0 * speed <= MAX_LATERAL_MPS2
            }
        // 15 km/h is about 4.17 m/s. A fix that fails any check also discards the open gravity
        // window.
        gpsStraight = speed >= MIN_SPEED_KMH / 3.6 && coherentSpeed && coherentHeading
        if (!gpsStraight) resetWindow()
        lastFixMs = tMs
        lastSpeed = speed
        lastHeading = headingDeg
        // A missing or NaN speed is stored as -1 in lastSpeed but clamped to 0 here.
        this.speedMps = max(0.0, speed)
        // Counts every fix, valid or not. onGravity uses this count to notice a new fix in sensor
        // time.
        gpsSeq++
    }

    fun onGyro(tNanos: Long, gyro: Vec3) {
        val dtS = if (lastGyroNs == 0L) 0.0 else (tNanos - lastGyroNs) / 1e9
        lastGyroNs = tNanos
        // A first sample, an out-of-order timestamp or a gap over 1 s makes dtS unusable.
        val usable = dtS > 0 && dtS <= 1.0
        filteredGyro = if (usable) {
            // EMA weight dt/(tau+dt). For example, dt 0.01 s gives about 0.032 per sample.
            filteredGyro + (gyro - filteredGyro) * (dtS / (GYRO_TAU_S + dtS))
        } else {
            // After a gap the filter restarts from the current reading, so stale spin cannot
            // veto a valid candidate.
            gyro
        }
        // Yaw rate about the latest gravity direction, summed while a window is open.
        val up = gravityUnit
        if (windowN > 0 && up != null) {
            // Sums the raw gyro, not the filtered one, projected on gravity, in rad/s.
            yawSum += gyro.dot(up)
            yawN++
        }
    }

    /**
     * Feeds one gravity sample. Returns a move, acceptance, refinement or mismatch event, or a
     * not-trusted reminder. [leanDeg] widens the move threshold while moving.
     */
    fun onGravity(tNanos: Long, g: Vec3, leanDeg: Double = 0.0): MountedZeroEvent? {
        val unit = g.unit() ?: return null
        gravityUnit = unit
        if (gpsSeq != seenGpsSeq) {
            seenGpsSeq = gpsSeq
            // Freshness is timed from the first gravity sample after the fix, so GPS ms and sensor
            // ns are never compared.
            seenGpsAtNs = tNanos
        }
        val fresh = gpsSeq > 0L && (tNanos - seenGpsAtNs) / 1e9 <= MAX_GPS_DT_S
        val movingFastEnough = fresh && speedMps >= MOVING_SPEED_KMH / 3.6
        // The move check runs before straight gating, so a moved phone is caught anywhere, even
        // when stopped.
        watchForMove(tNanos, unit, abs(leanDeg), movingFastEnough)?.let { return it }
        if (!fresh || !gpsStraight) {
            resetWindow()
            return reminder(tNanos)
        }
        val average = onWindowSample(tNanos, g) ?: return reminder(tNanos)
        return onStraight(tNanos, average)
    }

    private fun onWindowSample(tNanos: Long, g: Vec3): Vec3? {
        val accelDeviation = abs(g.norm - SensorMath.G)
        val spinning = filteredGyro.norm > GYRO_LIMIT
        if (accelDeviation > MAX_NORM_DEVIATION || spinning) {
            resetWindow()
            return null
        }
        val current = windowN
        // A sample more than 0.6 m/s² from the running mean restarts the window from that sample.
        if (current == 0 || (g - windowSum * (1.0 / current)).norm > GRAVITY_LIMIT) {
            // Start a new window with this sample.
            resetWindow()
            windowStartNs = tNanos
            windowSum = g
            windowN = 1
            return null
        }
        windowSum += g
        windowN++
        val elapsedS = (tNanos - windowStartNs) / 1e9
        if (elapsedS < WINDOW_S) return null

        val averaged = (windowSum * (1.0 / windowN)).unit()
        val yaw = if (yawN > 0) yawSum / yawN else 0.0
        resetWindow()
        if (averaged == null || !plausibleMount(averaged)) return null
        // Mean yaw rate times speed gives lateral acceleration. For example, 0.1 rad/s at 10 m/s
        // is 1.0 m/s², which rejects the window.
        val lateral = abs(yaw) * speedMps
        return averaged.takeIf { lateral <= MAX_LATERAL_MPS2 }
    }

    private fun onStraight(tNanos: Long, average: Vec3): MountedZeroEvent? {
        val replacingUp = up
        val speedKmh = speedMps * 3.6
        return when (trust) {
            ZeroTrust.SAVED -> {
                // A SAVED zero is never changed here, only compared.
                val diff = replacingUp?.let { PocketAutoZero.angleDeg(it, average) } ?: 0.0
                if (diff > REACQUIRE_DEG && !savedDiffersSaid) {
                    // A severe difference is reported once, but never replaces the saved zero.
                    savedDiffersSaid = true
                    MountedZeroEvent.SavedDiffers(diff)
                } else {
                    null
                }
            }

            ZeroTrust.WAITING -> {
                accept(average)
                MountedZeroEvent.Accepted(speedKmh, replacedDeg = null)
            }

            ZeroTrust.AUTOMATIC -> {
                if (replacingUp == null) {
                    accept(average)
                    MountedZeroEvent.Accepted(speedKmh, replacedDeg = null)
                } else {
                    val diff = PocketAutoZero.angleDeg(replacingUp, average)
                    when {
                        diff > REACQUIRE_DEG -> {
                            accept(average)
                            MountedZeroEvent.Accepted(speedKmh, replacedDeg = diff)
                        }

                        diff < MIN_REFINE_DEG -> null
                        else -> {
                            val step = min(diff, MAX_STEP_DEG)
                            // Moves at most 1° per window. For example, a 4° gap with a 1° step
                            // uses fraction 0.25.
                            up = rotateToward(replacingUp, average, step / diff)
                            pendingRefineDeg += step
                            val lastLog = lastRefineLogNs
                            // The first refinement is reported at once. Later steps accumulate and
                            // are reported at most once per LOG_INTERVAL_S.
                            return if (lastLog == null || (tNanos - lastLog) / 1e9 >= LOG_INTERVAL_S) {
                                lastRefineLogNs = tNanos
                                val total = pendingRefineDeg
                                pendingRefineDeg = 0.0
                                MountedZeroEvent.Refined(total)
                            } else {
                                null
                            }
                        }
                    }
                }
            }
        }
    }

    private fun accept(average: Vec3) {
        up = average
        trust = ZeroTrust.AUTOMATIC
        movedSinceNs = null
        pendingRefineDeg = 0.0
        lastNotTrustedLogNs = null
    }

    private fun watchForMove(tNanos: Long, u: Vec3, absLeanDeg: Double, moving: Boolean): MountedZeroEvent? {
        val currentUp = up
        // Only an automatic zero can be dropped by a move; a saved zero is never dropped here.
        if (trust != ZeroTrust.AUTOMATIC || currentUp == null) {
            movedSinceNs = null
            return null
        }
        // While moving, a 40° lean gives a 55° threshold. When stopped, the threshold is a fixed
        // 30°.
        val threshold = if (moving) absLeanDeg + MOVED_MARGIN_DEG else STOPPED_MOVED_DEG
        // Any sample back within the threshold clears the pending move, so the excess must be
        // continuous.
        if (PocketAutoZero.angleDeg(currentUp, u) <= threshold) {
            movedSinceNs = null
            return null
        }
        val since = movedSinceNs ?: tNanos.also { movedSinceNs = it }
        if ((tNanos - since) / 1e9 < MOVED_WINDOW_S) return null
        trust = ZeroTrust.WAITING
        movedSinceNs = null
        resetWindow()
        // This starts the reminder interval, so reminder() stays silent for LOG_INTERVAL_S after
        // this event.
        lastNotTrustedLogNs = tNanos
        return MountedZeroEvent.NotTrusted(NotTrustedReason.PHONE_MOVED)
    }

    private fun reminder(tNanos: Long): MountedZeroEvent? {
        if (trust != ZeroTrust.WAITING) return null
        val lastLog = lastNotTrustedLogNs
        if (lastLog != null && (tNanos - lastLog) / 1e9 < LOG_INTERVAL_S) return null
        lastNotTrustedLogNs = tNanos
        return MountedZeroEvent.NotTrusted(
            if (up == null) NotTrustedReason.NO_ZERO else NotTrustedReason.PHONE_MOVED
        )
    }

    private fun resetWindow() {
        windowN = 0
        windowSum = Vec3(0.0, 0.0, 0.0)
        yawSum = 0.0
        yawN = 0
    }
}
