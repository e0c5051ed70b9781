package br.com.albeto.safety

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.SystemClock
import br.com.albeto.projection.DashLogWriter
import br.com.albeto.projection.sim.RideSimulator
import kotlin.math.sqrt

/**
 * Crash detection from the accelerometer. While [start]ed it raises
 * [onCrash] once a plausible crash is confirmed:
 *
 *   hard jolt (total acceleration ≥ 4 g) while riding fast →
 *   sustained stillness inside the window without riding on →
 *   notify once.
 *
 * The pure decision logic lives in [CrashLogic]; this class only
 * wires the sensor, GPS, and UI callbacks around it. Without an
 * accelerometer it logs once and stays off.
 */
class CrashDetector(
    ctx: Context,
    /** Consulted at confirmation time: a ride with simulated or
     *  disguised locations must not fire. Checked fresh on every
     *  confirmation. */
    private val suppressed: () -> Boolean = { false },
    private val onCrash: () -> Unit,
) {
    // Batching lets samples arrive up to 0.2 s late and in bursts, but each keeps its own
    // timestamp.
    private companion object {
        const val MAX_REPORT_LATENCY_US = 200_000
    }

    private val app = ctx.applicationContext
    private val logic = CrashLogic()

    private var sensorManager: SensorManager? = null
    private var thread: HandlerThread? = null
    private val main = Handler(Looper.getMainLooper())

    // Written on the sensor thread and read by stop() on the caller's thread. It only feeds the
    // "off" log line.
    @Volatile private var maxG = 0.0

    init {
        DashLogWriter.init(app)
    }

    private val listener = object : SensorEventListener {
        override fun onSensorChanged(e: SensorEvent) {
            val g = sqrt(
                (e.values[0] * e.values[0] +
                    e.values[1] * e.values[1] +
                    e.values[2] * e.values[2]).toDouble()
            ) / SensorManager.GRAVITY_EARTH

            // Sensor timestamp in nanoseconds, fed to the logic in ms.
            val t = e.timestamp / 1_000_000
            // Both reads are taken under the same lock as the update, so the "evaluating" line is
            // logged once when an event arms, not once per sample.
            val wasEvaluating: Boolean
            val fire: Boolean
            val nowEvaluating: Boolean
            // The lock is shared with reportSpeed, which can run on another thread.
            synchronized(logic) {
                wasEvaluating = logic.evaluating
                fire = logic.acceleration(t, g)
                nowEvaluating = logic.evaluating
            }
            // Runs outside the lock so the suppression check and logging never block GPS updates.
            if (fire) confirm()
            if (!wasEvaluating && nowEvaluating) {
                log("peak of %.1f g — evaluating crash".format(g))
            }
            if (g > maxG) maxG = g
        }

        override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) = Unit
    }

    /** Registers the sensor. True on success (or when already
     *  running), false when the device has no accelerometer or the
     *  registration fails (logged). Always pair with [stop]. */
    @Synchronized
    fun start(): Boolean {
        // A non-null thread marks a running detector, so repeated start() calls register only
        // once.
        if (thread != null) return true
        return try {
            val sm = app.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
            val sensor = sm?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
            if (sm == null || sensor == null) {
                log("no accelerometer; crash detection off", warn = true)
                return false
            }
            // Samples are handled on this dedicated thread, never on the main thread.
            val t = HandlerThread("albeto-crash").apply { start() }
            val ok = sm.registerListener(
                listener, sensor, SensorManager.SENSOR_DELAY_GAME,
                MAX_REPORT_LATENCY_US, Handler(t.looper)
            )
            if (!ok) {
                // Stops the thread and leaves the fields null, so a later start() can try again.
                t.quitSafely()
                log("the accelerometer refused the listener; crash detection off", warn = true)
                return false
            }
            // The fields are set only after a successful registration.
            sensorManager = sm
            thread = t
            log("crash detector on")
            true
        } catch (e: Exception) {
            log("failed to start the detector: $e", warn = true)
            false
        }
    }

    @Synchronized
    fun stop() {
        try {
            sensorManager?.unregisterListener(listener)
        } catch (e: Exception) {
            log("failed to release the accelerometer: $e", warn = true)
        }
        thread?.quitSafely()
        // The highest peak is logged only when the detector was actually running. Calling stop()
        // without start() does nothing.
        if (thread != null) log("crash detector off (highest peak %.1f g)".format(maxG))
        thread = null
        sensorManager = null
    }

    /** Fed from the ride's GPS ticks; confirms a pending event once
     *  the rider has stayed still long enough. */
    fun reportSpeed(kmh: Float) {
        val fired: Boolean
        synchronized(logic) {
            // GPS ticks use elapsed milliseconds, the same unit as the sensor samples.
            fired = logic.speed(SystemClock.elapsedRealtime(), kmh.toDouble())
        }
        if (fired) confirm()
    }

    private fun confirm() {
        if (RideSimulator.active) {
            log("crash ignored: the ride simulator is running")
            return
        }
        // If the check throws, the crash is still reported rather than dropped.
        val suppressedNow = try {
            suppressed()
        } catch (e: Exception) {
            log("suppression check failed ($e) — treating the crash as real", warn = true)
            false
        }
        if (suppressedNow) {
            log("crash ignored: this ride has simulated locations")
            return
        }
        log("CRASH detected")
        // onCrash always runs on the main thread. Its exceptions are logged so they cannot kill
        // the main looper.
        main.post {
            try {
                onCrash()
            } catch (e: Exception) {
                log("onCrash failed: $e", warn = true)
            }
        }
    }

    private fun log(msg: String, warn: Boolean = false) {
        DashLogWriter.log("[SOS] $msg", warn)
    }
}
