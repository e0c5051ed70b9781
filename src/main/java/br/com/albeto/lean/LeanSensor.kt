package br.com.albeto.lean

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.util.Log
import java.util.Locale

class LeanSensor private constructor(
    private val sm: SensorManager,
    private val gyro: Sensor,
    private val gravity: Sensor,
    private val gravityIsAccelerometer: Boolean,
    cal: Calibration,
    mode: SensorMode,
    noZero: Boolean,
) {
    /**
     * With noZero the estimator starts with no valid zero.
     */
    private val estimator = SensorEstimator(cal, mode).apply {
        zeroValid = !noZero
    }

    // Pocket mode only: automatic zero (see PocketAutoZero).
    private val autoZero: PocketAutoZero? =
        if (mode == SensorMode.POCKET) PocketAutoZero(if (noZero) null else cal.up) else null

    // Mounted mode only: zero policy (see MountedZeroPolicy).
    private val mountedZero: MountedZeroPolicy? =
        if (mode == SensorMode.MOUNTED) MountedZeroPolicy(if (noZero) null else cal.up) else null

    // Last gravity fed to the estimator; low-passed when it comes from the raw accelerometer.
    private var filteredGravity: Vec3? = null

    private var thread: HandlerThread? = null
    private var lastNotify = 0L

    companion object {
        private const val TAG = "AlbeTo"
        private const val NOTIFY_INTERVAL_MS = 200L  // UI cadence, 5 Hz
        // Batching latency for both sensor registrations, to bound the wake rate.
        private const val MAX_REPORT_LATENCY_US = 100_000

        /** How long a manual zero waits for stillness. */
        const val POCKET_DEADLINE_MS = 15_000L

        /**
         * Optional sink for diagnostics. When null (or when it throws), lines
         * go to logcat under [TAG].
         */
        @Volatile
        @JvmStatic
        var logSink: ((String) -> Unit)? = null

        @JvmStatic
        fun log(msg: String) {
            val line = "[LEAN] $msg"
            val sink = logSink
            if (sink != null) {
                // On success the logcat line is skipped. If the sink throws, the line falls
                // through to logcat.
                try { sink(line); return } catch (_: Exception) {}
            }
            Log.i(TAG, line)
        }

        /**
         * The sensor manager, the gyro and the gravity source (with whether it is
         * the raw accelerometer), or null if any of them is missing.
         */
        private fun sensors(ctx: Context): Triple<SensorManager, Sensor, Pair<Sensor, Boolean>>? {
            val sm = ctx.getSystemService(Context.SENSOR_SERVICE) as? SensorManager ?: return null
            val gyro = sm.getDefaultSensor(Sensor.TYPE_GYROSCOPE) ?: return null
            // The gravity sensor is preferred, and the accelerometer is only a fallback that needs
            // low-passing.
            val grav = sm.getDefaultSensor(Sensor.TYPE_GRAVITY)
                ?.let { it to false }   // gravity vector, no lowpass needed
                ?: (sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
                    ?.let { it to true }
                    ?: return null)
            return Triple(sm, gyro, grav)
        }

        @JvmStatic
        fun isAvailable(ctx: Context): Boolean = sensors(ctx) != null

        /** Null when the device lacks the sensors. */
        @JvmStatic
        fun create(
            ctx: Context, cal: Calibration, mode: SensorMode, noZero: Boolean = false,
        ): LeanSensor? {
            val (sm, gyro, g) = sensors(ctx) ?: return null
            return LeanSensor(sm, gyro, g.first, g.second, cal, mode, noZero)
        }

        /**
         * One-shot manual zero: wait for stillness (gyro + gravity), check that the
         * captured gravity builds a Calibration and persist it. Never changes the
         * live reading. [cb] fires exactly once.
         */
        @JvmStatic
        fun zero(ctx: Context, source: LeanSource, cb: (ZeroResult) -> Unit) {
            val app = ctx.applicationContext
            fun done(grav: Vec3?, fail: ZeroResult) {
                // The gravity is persisted only when it builds a Calibration. A still capture that
                // fails that check reports the original failure code.
                val ok = grav != null && Calibration.fromGravity(grav) != null
                if (ok) {
                    LeanPrefs.saveZero(app, source, grav!!)
                    log("manual zero saved (${source.id})")
                } else {
                    log("manual zero failed (${source.id}): $fail")
                }
                // Callback exceptions are logged so they cannot escape into the sensor thread.
                try { cb(if (ok) ZeroResult.OK else fail) } catch (e: Exception) { log("zero: $e") }
            }
            when (source) {
                // GPS bypasses done, so nothing is saved or logged for it.
                LeanSource.GPS -> cb(ZeroResult.NO_SENSOR)
                LeanSource.POCKET, LeanSource.MOUNTED ->
                    waitStill(app) { grav, fail -> done(grav, fail) }
            }
        }

        /** POCKET and MOUNTED share one still-wait capture. */
        private fun waitStill(ctx: Context, end: (Vec3?, ZeroResult) -> Unit) {
            // Without sensors, end runs at once on the caller's thread. Otherwise it runs on the
            // capture thread.
            val (sm, gyro, g) = sensors(ctx) ?: run { end(null, ZeroResult.NO_SENSOR); return }
            val (gravSensor, gravIsAccel) = g
            val thread = HandlerThread("albeto-pocket-zero").apply { start() }
            val handler = Handler(thread.looper)
            val detector = StillDetector()
            var lp: Vec3? = null
            var sawGravity = false
            var finished = false
            // This is lateinit because finish refers to the listener before the listener is built.
            lateinit var listener: SensorEventListener
            fun finish(grav: Vec3?, fail: ZeroResult) {
                // Both a sensor callback and the deadline can reach finish, and queued events may
                // still arrive after unregistering. This flag makes end run exactly once.
                if (finished) return
                finished = true
                try { sm.unregisterListener(listener) } catch (_: Exception) {}
                // Drops the pending deadline so a timeout cannot follow a success.
                handler.removeCallbacksAndMessages(null)
                // quitSafely still delivers already queued messages, and the finished flag turns
                // them into no-ops.
                thread.quitSafely()
                end(grav, fail)
            }
            listener = object : SensorEventListener {
                override fun onSensorChanged(e: SensorEvent) {
                    val v = Vec3(e.values[0].toDouble(), e.values[1].toDouble(), e.values[2].toDouble())
                    if (e.sensor.type == Sensor.TYPE_GYROSCOPE) detector.onGyro(e.timestamp, v)
                    else {
                        sawGravity = true
                        // The raw accelerometer is low-passed, moving 10% toward each new sample,
                        // and the first sample seeds the filter. For example, a filtered 9.0 and a
                        // reading of 10.0 give 9.1.
                        val grav = if (gravIsAccel) (lp ?: v).let { it + (v - it) * 0.1 } else v
                        lp = grav
                        detector.onGravity(e.timestamp, grav)
                    }
                    detector.result?.let { finish(it, ZeroResult.NOT_STILL) }
                }
                override fun onAccuracyChanged(s: Sensor?, a: Int) {}
            }
            sm.registerListener(listener, gyro, SensorManager.SENSOR_DELAY_GAME, handler)
            sm.registerListener(listener, gravSensor, SensorManager.SENSOR_DELAY_GAME, handler)
            // At the deadline, any gravity sample means the phone was never still enough. No
            // gravity sample at all is reported as a missing sensor.
            handler.postDelayed(
                { finish(null, if (sawGravity) ZeroResult.NOT_STILL else ZeroResult.NO_SENSOR) },
                POCKET_DEADLINE_MS)
        }
    }

    @Volatile var onRead: ((Int?) -> Unit)? = null

    /** Fires when the pocket auto-zero redoes its zero on a straight, with the new gravity. */
    @Volatile var onRezero: ((gravity: Vec3) -> Unit)? = null

    /**
     * The listener mutates the estimator on the sensor thread, so reads take the same lock.
     */
    val leanDeg: Int get() = synchronized(estimator) { estimator.leanDeg }

    /** The raw lean reading. */
    val leanRawDeg: Int get() = synchronized(estimator) { estimator.leanRawDeg }

    val trusted: Boolean get() = synchronized(estimator) { trustedLocked() }

    // Caller holds the estimator lock.
    private fun trustedLocked(): Boolean {
        // The mounted policy decides trust when present, then the pocket zero state. Without
        // either policy the reading is always trusted.
        mountedZero?.let { return it.trusted }
        return autoZero?.state?.let { it == ZeroState.OK } ?: true
    }

    fun start() {
        val t = HandlerThread("albeto-lean").apply { start() }
        thread = t
        val h = Handler(t.looper)
        // Lets the platform batch events for up to 100 ms before delivery.
        sm.registerListener(listener, gyro, SensorManager.SENSOR_DELAY_GAME, MAX_REPORT_LATENCY_US, h)
        sm.registerListener(listener, gravity, SensorManager.SENSOR_DELAY_GAME, MAX_REPORT_LATENCY_US, h)
    }

    fun stop() {
        // Cleared first, so events still in flight find no callback.
        onRead = null
        try { sm.unregisterListener(listener) } catch (_: Exception) {}
        try { thread?.quitSafely() } catch (_: Exception) {}
        thread = null
    }

    private val listener = object : SensorEventListener {
        override fun onSensorChanged(e: SensorEvent) {
            val v = Vec3(e.values[0].toDouble(), e.values[1].toDouble(), e.values[2].toDouble())
            val display: Int?
            synchronized(estimator) {
                if (e.sensor.type == Sensor.TYPE_GYROSCOPE) {
                    autoZero?.onGyro(e.timestamp, v)
                    mountedZero?.onGyro(e.timestamp, v)
                    estimator.onGyro(e.timestamp, v)
                } else {
                    var g = v
                    if (gravityIsAccelerometer) {
                        val lp = filteredGravity ?: v
                        // The same 10% step as the manual zero, so both paths smooth the
                        // accelerometer alike. Without it, hand shake and vibration would pass
                        // straight into the lean.
                        g = lp + (v - lp) * 0.1   // low-pass on the raw accelerometer
                    }
                    filteredGravity = g
                    estimator.onGravity(g)
                    autoZero?.let { applyAutoZero(it, it.onGravity(e.timestamp, g, estimator.leanRawDeg.toDouble())) }
                    mountedZero?.let {
                        applyMountedZero(it, it.onGravity(e.timestamp, g, estimator.leanRawDeg.toDouble()))
                    }
                }
                // An untrusted reading is published as null rather than a stale angle.
                display = if (trustedLocked()) estimator.leanDeg else null
            }
            // Only gyro events notify, so gravity events update state without calling onRead.
            if (e.sensor.type != Sensor.TYPE_GYROSCOPE) return
            // Decimate the callback; the estimator above still saw the full-rate stream.
            val now = SystemClock.elapsedRealtime()
            // onRead fires at most once per 200 ms, about 5 Hz. lastNotify is only touched on the
            // sensor thread.
            if (now - lastNotify < NOTIFY_INTERVAL_MS) return
            lastNotify = now
            try { onRead?.invoke(display) } catch (_: Exception) {}
        }
        override fun onAccuracyChanged(s: Sensor?, a: Int) {}
    }

    /**
     * Mirrors the pocket auto-zero into the estimator: its up vector into the
     * calibration, its state into zeroValid, and logs its events.
     */
    private fun applyAutoZero(az: PocketAutoZero, ev: ZeroEvent?) {
        val up = az.up
        // The calibration is only adjusted when the up value differs. A gravity that builds no
        // Calibration leaves it unchanged.
        if (up != null && up != estimator.calibration.up) {
            Calibration.fromGravity(up)?.let { estimator.adjustCalibration(it) }
        }
        // On every gravity event this overrides the initial zeroValid set from noZero.
        estimator.zeroValid = az.state == ZeroState.OK
        when (ev) {
            is ZeroEvent.Redone -> {
                val vertical = ev.diffDeg?.let { "vertical changed %.1f°".format(Locale.ROOT, it) } ?: "first zero"
                log("zero redone on a straight ($vertical, %.0f km/h)".format(Locale.ROOT, ev.speedKmh))
                try { onRezero?.invoke(ev.gravity) } catch (_: Exception) {}
            }
            ZeroEvent.Moved ->
                log("phone moved in the pocket — waiting for a straight to zero")
            null -> Unit
        }
    }

    /** Mirrors the mounted policy's zero into the estimator and its events into the diagnostic log. */
    private fun applyMountedZero(policy: MountedZeroPolicy, ev: MountedZeroEvent?) {
        // An accepted zero replaces the calibration; any other new up vector adjusts it.
        val up = policy.up
        // This compares by identity, so each new up object is applied once even if its value
        // matches. It is only touched under the estimator lock.
        if (policy.trust == ZeroTrust.AUTOMATIC && up != null && up !== appliedMountedUp) {
            appliedMountedUp = up
            Calibration.fromGravity(up)?.let {
                if (ev is MountedZeroEvent.Accepted) estimator.calibration = it
                else estimator.adjustCalibration(it)
            }
        }
        ev?.let { log(MountedZeroPolicy.logText(it)) }
    }

    private var appliedMountedUp: Vec3? = null

    /** Feeds speed to the estimator. */
    fun onSpeed(mps: Double) { synchronized(estimator) { estimator.onSpeed(mps) } }

    /** Feeds a GPS fix to the estimator and the zero policies. */
    fun onGpsFix(tMs: Long, speedMps: Double?, headingDeg: Double?): Unit? =
        synchronized(estimator) {
            speedMps?.let { estimator.onSpeed(it) }
            autoZero?.onGps(tMs, speedMps, headingDeg)
            mountedZero?.onGps(tMs, speedMps, headingDeg)
        }

    /** Replaces the live calibration. */
    fun recalibrate(cal: Calibration) { synchronized(estimator) { estimator.calibration = cal } }
}
