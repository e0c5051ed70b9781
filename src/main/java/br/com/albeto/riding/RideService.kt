package br.com.albeto.riding

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.Icon
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.util.Log

import br.com.albeto.autoconnect.AutoConnect
import br.com.albeto.lean.Calibration
import br.com.albeto.lean.LeanPrefs
import br.com.albeto.lean.LeanSensor
import br.com.albeto.lean.LeanSource
import br.com.albeto.lean.SensorMode
import br.com.albeto.lean.Vec3
import br.com.albeto.projection.AndroidAutoService
import br.com.albeto.projection.CrashLog
import br.com.albeto.projection.DashLogWriter
import br.com.albeto.projection.dash.BikeIdentity
import br.com.albeto.projection.sim.RideSimulator
import br.com.albeto.projection.video.DashOverlay
import br.com.albeto.safety.CrashDetector
import br.com.albeto.safety.SosAlert
import br.com.albeto.safety.SosConfig

import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max

/**
 * Native ride recording: GPS and the phone's lean angle, on the device.
 *
 * The recording itself lives in [RideRecording]. This service holds the Android side for the
 * open ride: the GPS, a partial WakeLock (recording with the display off), the lean sensor and
 * the crash detection. Each fix feeds [RideRecording.process]; every [CHECKPOINT_INTERVAL_MS]
 * the current ride is saved as the in-progress snapshot, and [finish] stores it in
 * [PendingRides] and asks the service to stop. Rides from simulated locations are not kept.
 */
class RideService : Service() {

    private val main = Handler(Looper.getMainLooper())
    private var myRecording: RideRecording? = null
    private var locationManager: LocationManager? = null
    private var listener: LocationListener? = null
    private var gpsThread: HandlerThread? = null
    private var wakeLock: PowerManager.WakeLock? = null

    /** The ride's active lean sensor (the configured mode), or null if already stopped / none. */
    @Volatile
    private var sensor: LeanSensor? = null

    /**
     * The crash detector, while a ride is open AND SOS is enabled in settings. It fires
     * [SosAlert] with the last position seen.
     */
    @Volatile
    private var crash: CrashDetector? = null

    /** Real time of the last GPS fix (or of the ride start). */
    @Volatile
    private var lastFixRealtime = 0L

    /** Wall-clock time of the last in-progress checkpoint. */
    private var lastCheckpoint = 0L

    /** The watcher of the SOS preference; running it stops the watch. */
    private var sosWatch: Runnable? = null

    // The "no GPS" notice shows up once until a fix arrives again.
    @Volatile
    private var warnedNoGps = false
    private val notificationGate = NotificationTextGate()

    /**
     * "Live" notification: refreshes the text (km + elapsed time) every [NOTIF_INTERVAL_MS] and
     * checks for GPS loss.
     */
    private val updateNotification = object : Runnable {
        override fun run() {
            try {
                val text = currentNotificationText()
                if (notificationGate.shouldPost(text)) {
                    val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
                    nm.notify(NOTIF_ID, buildNotification(text))
                }
            } catch (e: Exception) {
                // logOnce keeps a notification that fails every 10 s from filling the log.
                logOnce("notification", "could not update the notification: $e")
            }
            // This is outside the try, so the GPS check still runs when posting the notification
            // fails.
            watchGps() // piggybacks on this refresh
            // The refresh keeps rescheduling itself; stopAll removes it with removeCallbacks.
            main.postDelayed(this, NOTIF_INTERVAL_MS)
        }
    }

    // ---- instance lifecycle ----

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // Installed on every instance creation, before any start command is handled.
        CrashLog.install(applicationContext)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_STOP -> {
                stopAll()
                // stopSelf(startId) only stops the service if no newer start command has arrived
                // since this one.
                stopSelf(startId)
                return START_NOT_STICKY
            }
            ACTION_FINISH -> {
                // Button "Encerrar" in the notification: finish() does nothing when the ride was
                // already ended.
                try {
                    finish(applicationContext)
                } catch (e: Exception) {
                    log("finish from the notification failed: $e")
                }
                return START_NOT_STICKY
            }
        }
        // Read before the promotion, so the ride that is stored on failure is the one that was
        // open when this command arrived.
        val rec = recording
        // Promote to a foreground service FIRST, before anything that may fail.
        if (!promoteToForeground()) {
            log("could not go to the foreground; ride finished")
            // The ride is closed and stored instead of being left open without a service.
            if (rec != null) finish(applicationContext)
            stopSelf(startId)
            return START_NOT_STICKY
        }
        if (rec == null) {
            stopSelf(startId) // the ride was closed before the service came up
        } else if (myRecording != rec) {
            begin(rec)
        }
        // After a kill, onDestroy has already stored the ride, so a restart would have nothing to
        // record.
        return START_NOT_STICKY // if the system kills us, do not resurrect without a live ride
    }

    private fun begin(r: RideRecording) {
        // This also clears myRecording, so the assignment below always starts from a clean state.
        stopAll() // leftovers from an aborted start
        myRecording = r
        // The companion reaches this instance through `service`, for example in leanSourceChanged.
        service = this
        warnedNoGps = false
        // The ride start counts as a fix, so the 30 s GPS-loss notice is measured from the start
        // when no fix ever arrives.
        lastFixRealtime = SystemClock.elapsedRealtime()
        lastCheckpoint = 0L

        // WakeLock: keeps the CPU running even with the display off.
        try {
            val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AlbeTo:Ride").also {
                // With reference counting off, one release in stopAll frees it no matter how often
                // it was acquired.
                it.setReferenceCounted(false)
                // 12 × 60 × 60 × 1000 = 43,200,000 ms; after that the system releases the lock,
                // which is why stopAll checks isHeld.
                it.acquire(12 * 60 * 60 * 1000L) // 12 h cap: a forgotten ride does not drain forever
            }
        } catch (e: Exception) {
            log("WakeLock failed: $e") // not fatal: recording goes on
        }

        startGps()
        enableLean()
        sosWatch = try {
            SosConfig.watchEnabled(applicationContext) { on ->
                syncCrashDetection(if (on) "SOS enabled in settings" else "SOS disabled in settings")
            }
        } catch (e: Exception) {
            log("could not watch the SOS setting: $e")
            null
        }
        syncCrashDetection("ride started", announceDisabled = true)
        main.removeCallbacks(updateNotification)
        main.postDelayed(updateNotification, NOTIF_INTERVAL_MS) // the foreground notification was already posted
        log("ride ${r.id} recording (origin=${r.origin})")
    }

    /**
     * Lifecycle of the crash detector: it runs while a ride is open AND SOS is enabled in
     * settings. Idempotent.
     */
    private fun syncCrashDetection(reason: String, announceDisabled: Boolean = false) {
        val enabled = try {
            SosConfig.isEnabled(this)
        } catch (e: Exception) {
            // A setting that cannot be read counts as disabled, so the detector is stopped, not
            // left running.
            logSos("could not read the SOS setting: $e"); false
        }
        val want = myRecording != null && enabled
        val current = crash
        when {
            want && current == null -> {
                try {
                    val detector = CrashDetector(
                        applicationContext,
                        { simulated },
                        { SosAlert.trigger(applicationContext, lastLat, lastLon, false) },
                    )
                    // The detector is kept only after start() succeeds, so a failed start leaves
                    // crash null and the next sync tries again.
                    if (detector.start()) {
                        crash = detector
                        logSos("crash detection on ($reason)")
                    } else {
                        logSos("crash detection off ($reason; the detector did not start)")
                    }
                } catch (e: Exception) {
                    logSos("crash detection off ($reason; failed: $e)")
                }
            }
            !want && current != null -> {
                // Cleared before stop(), so onFix stops reporting speeds to a detector that is
                // shutting down.
                crash = null
                try {
                    current.stop()
                } catch (e: Exception) {
                    logSos("crash detector did not stop cleanly: $e")
                }
                logSos("crash detection off ($reason)")
            }
            // Only the call at ride start asks for this line, so a disabled SOS is logged once per
            // ride, not on every sync.
            !want && announceDisabled -> logSos("crash detection off (SOS disabled in settings)")
        }
    }

    private fun hasPermission(perm: String) =
        checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED

    /**
     * GPS on its own thread, so a busy main looper does not stall fixes. A failure does NOT
     * cancel the recording: without GPS the ride records time only.
     */
    private fun startGps() {
        if (!hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            log("no location permission: ride records time only")
            return
        }
        try {
            val lm = getSystemService(LOCATION_SERVICE) as LocationManager
            // The thread must be started before requestLocationUpdates, because its looper only
            // exists once it runs.
            val t = HandlerThread("albeto-ride-gps").apply { start() }
            // The thread is stored at once, so stopAll quits it even when the request fails.
            gpsThread = t
            val l = LocationListener { onFix(it) }
            // 1000 ms and 0 m: a fix about every second, whether or not the bike moves.
            lm.requestLocationUpdates(
                LocationManager.GPS_PROVIDER,
                1000L,
                0f,
                l,
                t.looper,
            )
            // These are stored only after the request succeeds, so stopAll never removes a
            // listener that was never registered.
            locationManager = lm
            listener = l
            // A disabled provider is only logged here; the request stays registered.
            if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) log("GPS turned off in settings")
        } catch (e: SecurityException) {
            log("GPS denied: $e")
            logNoBackground()
        } catch (e: Exception) {
            log("GPS failed: $e")
        }
    }

    // ---- lean sensor ----

    /**
     * Brings the lean sensor up for this ride (the configured source, if the phone has a
     * gyroscope); otherwise lean comes from GPS. Stops any previous sensor first.
     *
     * Without a saved zero ([LeanPrefs.zero] null) the sensor starts with a neutral gravity and
     * no zero: its lean stays hidden until zeroed or until the first straight.
     */
    private fun enableLean() {
        disableLean()
        val ctx = this
        enableLeanLogging(ctx)
        val selected = LeanPrefs.source(ctx)
        val effective = LeanSource.effective(selected, LeanSensor.isAvailable(ctx))
        if (effective != selected) logLean("no gyroscope on this phone: lean from GPS")
        // A null sensorMode means the effective source is GPS, so no sensor is started.
        val mode = effective.sensorMode ?: run {
            logLean("lean from GPS")
            return
        }
        val modeName = if (mode == SensorMode.POCKET) "phone in pocket" else "phone mounted on the bike"
        val refGravity = LeanPrefs.zero(ctx, effective)
        val cal = refGravity?.let { Calibration.fromGravity(it) }
        if (cal != null) {
            enableSensor(cal, mode)
            logLean("lean from $modeName")
            return
        }
        // A neutral gravity along z stands in for the zero. The !! relies on fromGravity accepting
        // this vector.
        enableSensor(Calibration.fromGravity(Vec3(0.0, 0.0, 9.81))!!, mode, noZero = true)
        logLean("lean from $modeName, no saved zero: hidden until zeroed or until the first straight")
    }

    /** Starts the sensor described by ([cal], [mode]), or leaves lean on GPS. */
    private fun enableSensor(cal: Calibration, mode: SensorMode, noZero: Boolean = false) {
        val app = applicationContext
        val s = LeanSensor.create(this, cal, mode, noZero) ?: run {
            log("sensor gone: lean from GPS")
            return
        }
        s.onRead = { onSensorRead(it) }
        s.onRezero = { g -> LeanPrefs.saveZero(app, LeanSource.POCKET, g) }
        try {
            s.start()
            // The sensor is published only after start() succeeds; on failure stop() releases
            // whatever was partly started.
            sensor = s
        } catch (e: Exception) {
            s.stop()
            log("sensor failed ($e): lean from GPS")
        }
    }

    /** Stops the ride's lean sensor. Idempotent. */
    private fun disableLean() {
        sensor?.stop()
        sensor = null
    }

    /**
     * Sensor read: builds a sample from the lean and the last GPS sample, for the listeners and
     * the dashboard overlay.
     */
    private fun onSensorRead(lean: Int?) {
        val r = myRecording ?: return
        val prev = lastSample
        val sample = SensorSample.from(
            lean?.toFloat() ?: Float.NaN,
            prev,
            if (prev != null) SystemClock.elapsedRealtime() - lastFixRealtime else null,
            System.currentTimeMillis() - r.startedAt,
        )
        try {
            onSample?.invoke(sample)
        } catch (e: Exception) {
            logOnce("sensor-sample", "onSample (sensor): $e")
        }
        if (!RideSimulator.active) {
            try {
                DashOverlay.update(sample.leanDeg, sample.speedKmh)
            } catch (e: Exception) {
                logOnce("dash-overlay", "dash overlay update: $e")
            }
        }
    }

    /** Logs when the background location permission is missing. */
    private fun logNoBackground() {
        if (!hasPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
            log("no background location permission")
        }
    }

    /**
     * If no fix arrives for 30 s of a live ride, record it ONCE (until a fix arrives again).
     * Runs from the notification refresh (every [NOTIF_INTERVAL_MS]).
     */
    private fun watchGps() {
        if (warnedNoGps || myRecording == null) return
        if (SystemClock.elapsedRealtime() - lastFixRealtime < 30_000L) return
        warnedNoGps = true
        log("no GPS fix for 30 s (origin=${myRecording?.origin})")
        logNoBackground()
    }

    private fun onFix(loc: Location) {
        try {
            val now = System.currentTimeMillis()
            // elapsedRealtime is monotonic, so the GPS-loss check is not fooled by changes to the
            // wall clock.
            lastFixRealtime = SystemClock.elapsedRealtime()
            warnedNoGps = false
            val accuracyM = if (loc.hasAccuracy()) loc.accuracy.toDouble() else null
            val sensorRef = sensor
            // This latch is only ever set here and reset in start(), so one simulated fix marks
            // the whole ride.
            if ((RideSimulator.active || isMock(loc)) && !simulated) {
                simulated = true
                log("simulated location (ride simulator / mock app): this ride will not be kept")
            }
            // Gives the lean sensor the fix's speed and bearing.
            sensorRef?.onGpsFix(
                SystemClock.elapsedRealtime(),
                if (loc.hasSpeed()) loc.speed.toDouble() else null,
                if (loc.hasBearing()) loc.bearing.toDouble() else null,
            )
            var ride: NativeRide? = null
            val sample = synchronized(LOCK) {
                // This return leaves onFix itself, not only the lock block, so a fix that lands
                // after the ride closed never reaches the listeners, the overlay or the crash
                // detector.
                val r = recording ?: return // ride closed while the delivery was on the way
                // A new ride may already be open while this service instance is still bound to the
                // old one; its fixes must not feed the new recording.
                if (r !== myRecording) return
                val s = r.process(
                    now,
                    loc.time,
                    loc.latitude,
                    loc.longitude,
                    accuracyM,
                    if (loc.hasSpeed()) loc.speed.toDouble() else null,
                    if (loc.hasBearing()) loc.bearing.toDouble() else null,
                    sensorRef?.let {
                        SensorReading(
                            it.leanDeg,
                            it.leanRawDeg,
                            it.trusted,
                        )
                    },
                )
                // The last position, for the SOS and the live progress.
                lastLat = loc.latitude
                lastLon = loc.longitude
                lastBearingDeg = if (loc.hasBearing()) loc.bearing else null
                lastAltitudeM = if (loc.hasAltitude()) loc.altitude else null
                lastSample = s
                // Ride-in-progress checkpoint, written on the IO thread. A simulated ride is not
                // worth saving: it cannot be kept.
                if (!simulated && now - lastCheckpoint >= CHECKPOINT_INTERVAL_MS) {
                    // The window moves even when saveCheckpoint then skips because a write is in
                    // flight, so there is at most one checkpoint attempt per minute. For example,
                    // a skip at 60 s means the next try is at 120 s.
                    lastCheckpoint = now
                    // The snapshot is built under LOCK but written outside it, so disk IO never
                    // holds up other fixes or finish().
                    ride = r.toRide(now)
                }
                s
            }
            // Queued outside LOCK; saveCheckpoint itself only hands the write to the IO thread.
            ride?.let { saveCheckpoint(applicationContext, it) }
            try {
                onSample?.invoke(sample)
            } catch (e: Exception) {
                logOnce("gps-sample", "onSample: $e")
            }
            // Dashboard overlay, unless the ride simulator is active.
            if (!RideSimulator.active) {
                try {
                    DashOverlay.update(sample.leanDeg, sample.speedKmh)
                } catch (e: Exception) {
                    logOnce("dash-overlay", "dash overlay update: $e")
                }
            }
            // Simulated speeds never reach the crash detector.
            if (!simulated) {
                // A null from CrashSpeedFeed means this fix carries no usable speed, and nothing
                // is reported.
                CrashSpeedFeed.speedKmh(accuracyM, loc.hasSpeed(), sample.speedKmh)?.let {
                    try {
                        crash?.reportSpeed(it)
                    } catch (e: Exception) {
                        logOnce("crash-speed", "crash detector refused a speed: $e")
                    }
                }
            }
        } catch (e: Exception) {
            // A bad fix must not take down the GPS thread.
            log("fix discarded: $e")
        }
    }

    /**
     * Releases the GPS, the SOS watch, the crash detector, the lean sensor and the WakeLock, and
     * forgets this service's ride (the shared recording is untouched). Safe to call twice.
     */
    private fun stopAll() {
        // The refresh goes first, so it cannot run watchGps against a ride that is being torn
        // down.
        main.removeCallbacks(updateNotification)
        try {
            listener?.let { locationManager?.removeUpdates(it) }
        } catch (e: Exception) {
            log("could not stop the GPS updates: $e")
        }
        listener = null
        locationManager = null
        try {
            // quitSafely lets messages already due finish and then ends the thread.
            gpsThread?.quitSafely()
        } catch (e: Exception) {
            log("could not stop the GPS thread: $e")
        }
        gpsThread = null
        try {
            sosWatch?.run() // stops watching the SOS setting
        } catch (e: Exception) {
            log("could not stop watching the SOS setting: $e")
        }
        sosWatch = null
        crash?.let {
            // Cleared before stop() for the same reason as in syncCrashDetection.
            crash = null
            try {
                it.stop()
            } catch (e: Exception) {
                logSos("crash detector did not stop cleanly: $e")
            }
            logSos("crash detection off (ride ended)")
        }
        disableLean()
        try {
            // The 12 h timeout may already have released the lock.
            if (wakeLock?.isHeld == true) wakeLock?.release()
        } catch (e: Exception) {
            log("WakeLock release failed: $e")
        }
        wakeLock = null
        // The last dashboard-overlay frame of a dead ride does not stay on screen.
        try {
            DashOverlay.clear()
        } catch (e: Exception) {
            log("could not clear the dash overlay: $e")
        }
        myRecording = null
    }

    override fun onDestroy() {
        // Service destroyed with the ride open: close the recording and store it.
        val r = myRecording
        stopAll()
        // A newer instance may already have registered itself; only this instance's own entry is
        // cleared.
        if (service === this) service = null
        if (r != null) {
            val ride = synchronized(LOCK) {
                // If finish() already closed this ride, or a newer ride replaced it, nothing is
                // stored a second time.
                if (recording === r) {
                    fillBike(applicationContext, r)
                    r.toRide(System.currentTimeMillis()).also {
                        recording = null
                        lastSample = null
                    }
                } else null
            }
            if (ride != null) {
                // Stored outside LOCK; store() serializes on ioLock instead.
                store(applicationContext, ride)
                log("service destroyed with an open ride: ${ride.id} stored")
                notifyState(active = false)
            }
        }
        super.onDestroy()
    }

    // ---- foreground notification ----

    private fun ensureChannel() {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // IMPORTANCE_LOW: stays in the tray but does not pop up or make a sound.
        val ch = NotificationChannel(CHANNEL_ID, "Gravação de passeio", NotificationManager.IMPORTANCE_LOW)
        ch.description = "Aparece enquanto um passeio está sendo gravado"
        ch.setShowBadge(false)
        nm.createNotificationChannel(ch)
    }

    /** The text with the ride's live figures (km + elapsed time). */
    private fun currentNotificationText(): String {
        val started = startedAt()
        // startedAt() returns 0 without a ride, which shows as 0:00 instead of a huge elapsed
        // time.
        val elapsed = if (started > 0) System.currentTimeMillis() - started else 0L
        return notificationText(lastSample?.distanceKm ?: 0.0, elapsed)
    }

    /** Builds the notification with the "Encerrar" button ([ACTION_FINISH]). */
    private fun buildNotification(text: String): Notification {
        val openApp = packageManager.getLaunchIntentForPackage(packageName)?.apply {
            addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        val contentIntent = openApp?.let {
            // Request codes 10 and 11 differ, so the "open app" intent and the "Encerrar" intent
            // do not replace each other.
            PendingIntent.getActivity(this, 10, it, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        }
        // "Encerrar" sends ACTION_FINISH to this service.
        val finishIntent = PendingIntent.getService(
            this, 11,
            Intent(this, RideService::class.java).setAction(ACTION_FINISH),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        return Notification.Builder(this, CHANNEL_ID)
            .setContentTitle("SK Rider")
            .setContentText(text)
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentIntent(contentIntent)
            .setOngoing(true) // not dismissible while the ride is open
            // A text refresh every 10 s must not make the phone alert each time.
            .setOnlyAlertOnce(true)
            .setCategory(Notification.CATEGORY_SERVICE)
            .addAction(
                Notification.Action.Builder(
                    Icon.createWithResource(this, android.R.drawable.ic_menu_close_clear_cancel),
                    "Encerrar",
                    finishIntent,
                ).build(),
            )
            .build()
    }

    /**
     * Becomes a foreground service, trying the location type first and then the connected-device
     * type. Returns false if neither works.
     */
    private fun promoteToForeground(): Boolean {
        try {
            ensureChannel()
        } catch (e: Exception) {
            log("notification channel failed: $e")
            // Proceed all the same.
        }
        val text = currentNotificationText()
        val notification = try {
            buildNotification(text)
        } catch (e: Exception) {
            log("notification failed: $e")
            return false
        }
        // 0x8 = FOREGROUND_SERVICE_TYPE_LOCATION, 0x10 = FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE.
        for (type in intArrayOf(0x8, 0x10)) {
            try {
                startForeground(NOTIF_ID, notification, type)
                // The text just posted with startForeground goes through the gate, so the first
                // refresh compares against what is already shown.
                notificationGate.shouldPost(text)
                if (type != 0x8) {
                    log("FGS without location type (type=$type): GPS may not arrive")
                    logNoBackground()
                }
                return true
            } catch (e: Exception) {
                log("startForeground($type) failed: $e")
            }
        }
        return false
    }

    private fun logLean(msg: String) = LeanSensor.log(msg)

    private fun log(msg: String) = Companion.log(msg)

    companion object {
        const val ACTION_START = "br.com.albeto.riding.START"
        const val ACTION_STOP = "br.com.albeto.riding.STOP"
        const val ACTION_FINISH = "br.com.albeto.riding.FINISH"
        private const val TAG = "AlbeTo"
        private const val CHANNEL_ID = "albeto_ride"
        private const val NOTIF_ID = 41
        // Ride-in-progress checkpoint: at most one write per minute (and never more than one in flight).
        private const val CHECKPOINT_INTERVAL_MS = 60_000L
        // Refresh of the "live" notification (km + elapsed time); also drives the GPS-loss check.
        private const val NOTIF_INTERVAL_MS = 10_000L

        // ===== companion: the process-wide ride state =====

        private val LOCK = Any()

        /** The current recording (LOCK). */
        @Volatile private var recording: RideRecording? = null
        /** Last sample with lean+speed, for the live progress (LOCK). */
        @Volatile private var lastSample: Sample? = null

        /** The last GPS position seen, for the SOS alert and [live]. */
        @Volatile private var lastLat: Double? = null
        @Volatile private var lastLon: Double? = null
        @Volatile private var lastBearingDeg: Float? = null
        @Volatile private var lastAltitudeM: Double? = null

        @Volatile private var service: RideService? = null

        /** Is there an open ride? */
        @JvmStatic
        val active: Boolean
            get() = recording != null

        /** Listener of every sample (GPS fix or lean sensor read). */
        @JvmStatic
        @Volatile var onSample: ((Sample) -> Unit)? = null

        /** Listener of ride start/end. */
        @JvmStatic
        @Volatile var onState: ((active: Boolean) -> Unit)? = null

        /** The scheduled finish waiting on the main looper, if any. */
        @Volatile private var scheduledFinish: Runnable? = null

        /**
         * The ride saw simulated locations (the ride simulator or a mock-location app on the
         * phone): [store] does not keep it. Latched for the ride.
         */
        @Volatile private var simulated = false

        /** Serializes the pending-ride writes (checkpoint and store), apart from [LOCK]. */
        private val ioLock = Any()

        // Notices that show up ONCE per ride.
        private val loggedOnce: ConcurrentHashMap.KeySetView<String, Boolean> = ConcurrentHashMap.newKeySet()

        private fun log(msg: String) = DashLogWriter.log("[RIDE] $msg")

        private fun logSos(msg: String) = DashLogWriter.log("[SOS] $msg")

        private fun logOnce(key: String, msg: String) {
            if (loggedOnce.add(key)) log("$msg (logged once per ride)")
        }

        // isMock exists from API 31; older versions use isFromMockProvider.
        private fun isMock(loc: Location): Boolean =
            if (Build.VERSION.SDK_INT >= 31) loc.isMock else loc.isFromMockProvider

        private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

        // A single thread, so checkpoint writes run one after another in submission order.
        private val rideIo: ExecutorService = Executors.newSingleThreadExecutor { r ->
            Thread(r, "albeto-ride-io").apply { isDaemon = true }
        }

        private val checkpointBusy = AtomicBoolean(false)

        /** Clock anchor (epoch ms) of the open ride, or 0 without a ride. */
        @JvmStatic
        fun startedAt(): Long = recording?.startedAt ?: 0L

        @JvmStatic
        fun notificationText(km: Double, elapsedMs: Long): String {
            // pt-BR formatting uses a decimal comma: 3.46 km shows as "3,5".
            val pt = java.util.Locale.forLanguageTag("pt-BR")
            // From 10 km on, the value is truncated, not rounded: 12.9 km shows as "12".
            val kmText = if (km < 10.0) String.format(pt, "%.1f", km) else String.format(pt, "%d", km.toLong())
            // A negative elapsed time is clamped to 0. For example, 3,723,000 ms is 62 min and
            // shows as "1:02".
            val totalMin = max(0L, elapsedMs) / 60_000
            val hh = totalMin / 60
            val mm = String.format(pt, "%02d", totalMin % 60)
            return "Gravando passeio · $kmText km · $hh:$mm"
        }

        /**
         * Opens the ride and starts the service as a foreground one. No-op if already recording.
         * If the service cannot start, the recording is undone.
         *
         * [origin] is normalized by [RideRecording.validOrigin].
         */
        @JvmStatic
        fun start(ctx: Context, origin: String) {
            val app = ctx.applicationContext
            DashLogWriter.init(app)
            // Checking and opening under LOCK means two racing start() calls cannot both open a
            // ride.
            synchronized(LOCK) {
                if (recording != null) {
                    log("start($origin): already recording (${recording?.origin})")
                    return
                }
                // Recover a ride interrupted by a process kill before the new ride's snapshot
                // replaces it.
                try {
                    // A leftover in-progress snapshot is settled before the new ride's checkpoints
                    // overwrite it.
                    PendingRides.recoverInProgress(app)
                } catch (e: Exception) {
                    log("could not recover an interrupted ride: ${e.javaClass.simpleName}")
                }
                val now = System.currentTimeMillis()
                // The once-per-ride notices start over with each ride.
                loggedOnce.clear()
                // Ids are "native-" plus the start time in epoch ms, so two rides opened in the
                // same millisecond would share one.
                val r = RideRecording("native-$now", now, RideRecording.validOrigin(origin))
                r.bikeId = try {
                    BikeIdentity.current()?.id
                } catch (e: Exception) {
                    log("could not read the current bike: ${e.javaClass.simpleName}"); null
                }
                recording = r
                lastSample = null
                lastLat = null
                lastLon = null
                lastBearingDeg = null
                lastAltitudeM = null
                simulated = false
            }
            // A finish scheduled for a previous ride must not end the new one.
            cancelScheduledFinish()
            try {
                app.startForegroundService(
                    Intent(app, RideService::class.java).setAction(ACTION_START),
                )
            } catch (e: Exception) {
                log("could not start the service ($origin): $e")
                // Only the recording is undone; the other fields were just reset and remain empty.
                synchronized(LOCK) { recording = null }
                return
            }
            log("start($origin)")
            notifyState(active = true)
        }

        /**
         * Closes the ride, stores it in [PendingRides] and asks the service to stop. Idempotent:
         * without an open ride it does nothing and returns null. Returns the stored [NativeRide].
         */
        @JvmStatic
        fun finish(ctx: Context): NativeRide? {
            val app = ctx.applicationContext
            // A scheduled finish is cancelled first, so it cannot fire after this close.
            cancelScheduledFinish()
            val ride = synchronized(LOCK) {
                // Returns from finish itself, so calling it without an open ride does nothing.
                val r = recording ?: return null
                // The bike id is filled while the ride is still under LOCK, before toRide copies
                // it.
                fillBike(app, r)
                r.toRide(System.currentTimeMillis()).also {
                    recording = null
                    lastSample = null
                }
            }
            // Synchronous on the caller's thread: the ride is stored when finish returns.
            store(app, ride)
            // The end of the ride clears the overlay.
            try {
                DashOverlay.clear()
            } catch (e: Exception) {
                log("could not clear the dash overlay: $e")
            }
            // Ask the service to stop.
            try {
                // ACTION_STOP reaches onStartCommand. startService can be refused while the app is
                // in the background, hence the stopService fallback.
                app.startService(Intent(app, RideService::class.java).setAction(ACTION_STOP))
            } catch (e: Exception) {
                log("could not queue the service stop ($e); stopping it directly")
                try {
                    app.stopService(Intent(app, RideService::class.java))
                } catch (e2: Exception) {
                    log("stopService failed: $e2")
                }
            }
            // Locale.US keeps a dot as the decimal separator in the log, unlike the pt-BR
            // notification.
            log("finished ${ride.id}: ${"%.2f".format(Locale.US, ride.distanceKm)} km, " +
                "${ride.durationMs / 1000} s")
            notifyState(active = false)
            return ride
        }

        private fun notifyState(active: Boolean) {
            try {
                onState?.invoke(active)
            } catch (e: Exception) {
                log("state listener failed: $e")
            }
        }

        private fun saveCheckpoint(app: Context, snapshot: NativeRide) {
            // compareAndSet lets only one write be queued or running. A skipped snapshot is not
            // retried; the next interval brings a fresh one.
            if (!checkpointBusy.compareAndSet(false, true)) {
                log("checkpoint skipped: the previous one is still being written")
                return
            }
            try {
                rideIo.execute {
                    try {
                        synchronized(ioLock) {
                            // Only saves if the snapshot is still the live recording: a ride
                            // closed meanwhile does not come back as the in-progress snapshot.
                            if (recording?.id == snapshot.id) PendingRides.saveInProgress(app, snapshot)
                        }
                    } catch (e: Exception) {
                        log("checkpoint failed: ${e.javaClass.simpleName}")
                    } finally {
                        // Released in finally, so a failed write does not block every later
                        // checkpoint.
                        checkpointBusy.set(false)
                    }
                }
            } catch (e: Exception) {
                // If execute throws, the task never runs and its finally never clears the flag, so
                // it is cleared here.
                checkpointBusy.set(false)
                log("checkpoint not scheduled: $e")
            }
        }

        /**
         * Routes the lean sensor's log lines: to the Android Auto live log and the dash log while
         * [AndroidAutoService] runs, to logcat otherwise.
         */
        @JvmStatic
        fun enableLeanLogging(ctx: Context) {
            val app = ctx.applicationContext
            DashLogWriter.init(app)
            // Each call replaces the previous sink; the AndroidAutoService check runs for every
            // line, not once.
            LeanSensor.logSink = { line ->
                if (AndroidAutoService.running) {
                    try {
                        AndroidAutoService.onLog?.invoke(line)
                    } catch (e: Exception) {
                        Log.w(TAG, "[LEAN] live log: $e")
                    }
                    DashLogWriter.log(line)
                } else {
                    Log.i(TAG, line)
                }
            }
        }

        /**
         * Writes the closed ride to [PendingRides]. A simulated ride is not kept; neither is one
         * that [RideRecording.isDiscardable] rejects.
         */
        private fun store(ctx: Context, p: NativeRide) {
            // Serialized with the checkpoint writes.
            synchronized(ioLock) {
                // Simulated is checked first, so a simulated ride is never kept even when it is
                // long enough.
                val keep = when {
                    simulated -> {
                        log("ride ${p.id} came from simulated locations: not added to pending")
                        false
                    }
                    RideRecording.isDiscardable(p) -> {
                        log("ride ${p.id} too short: not added to pending")
                        false
                    }
                    else -> true
                }
                try {
                    PendingRides.settle(ctx, p, keep)
                } catch (e: Exception) {
                    log("failed to store ${p.id}: ${e.javaClass.simpleName} — keeping it as " +
                        "the in-progress snapshot for recovery")
                    // A ride worth keeping stays as the in-progress snapshot for the next start.
                    if (keep) PendingRides.saveInProgress(ctx, p)
                }
            }
        }

        /** Sets the id of the bike that auto-connect just saw on the open ride. */
        @JvmStatic
        fun bikeSeen(id: String) {
            // Under LOCK, so the id cannot land on a ride while finish is building it.
            synchronized(LOCK) { recording?.bikeId = id }
        }

        /** At the close, completes the bike id of an "auto" ride without one, from the associated
         * bike's address. A failure does not break the close. */
        private fun fillBike(ctx: Context, r: RideRecording) {
            // Only "auto" rides without an id are filled; an id set by start() or bikeSeen is
            // kept.
            if (r.bikeId != null || r.origin != "auto") return
            r.bikeId = try {
                BikeIdentity.byBtAddress(ctx, AutoConnect.bikeAddress(ctx))?.id
            } catch (e: Exception) {
                log("could not match the ride to the associated bike: ${e.javaClass.simpleName}")
                null
            }
        }

        /**
         * Re-reads the lean source for the open ride, on the main looper. No-op without an open
         * ride. Idempotent (enableLean undoes before doing).
         */
        @JvmStatic
        fun leanSourceChanged() {
            // Posted to the main looper, where begin and stopAll run; takeIf skips an instance
            // with no open ride.
            mainHandler.post { service?.takeIf { it.myRecording != null }?.enableLean() }
        }

        /** The open ride's live figures, or null without a ride. */
        @JvmStatic
        fun live(): LiveRide? {
            // These fields are read without LOCK. Each value is current, but they may come from
            // different fixes.
            val r = recording ?: return null
            val s = lastSample
            return LiveRide(
                r.startedAt,
                s?.distanceKm ?: 0.0,
                s?.speedKmh,
                s?.maxLeftDeg,
                s?.maxRightDeg,
                lastBearingDeg,
                lastAltitudeM,
                lastLat,
                lastLon,
            )
        }

        /** Origin of the open ride, or null without a ride. */
        @JvmStatic
        fun origin(): String? = recording?.origin

        /**
         * Scheduled finish: after [delayMs], on the main looper, end the ride. A new schedule,
         * [start] or [finish] cancels it.
         */
        @JvmStatic
        fun scheduleFinish(ctx: Context, delayMs: Long) {
            val app = ctx.applicationContext
            cancelScheduledFinish()
            // Checked after the cancel, so scheduling without a ride still clears an older
            // schedule.
            if (recording == null) return
            val task = Runnable {
                // Cleared before finish(), so finish's own cancel finds nothing to remove.
                scheduledFinish = null
                log("scheduled finish fired")
                try {
                    finish(app)
                } catch (e: Exception) {
                    log("scheduled finish failed: $e")
                }
            }
            scheduledFinish = task
            // A negative delay is treated as 0.
            mainHandler.postDelayed(task, delayMs.coerceAtLeast(0L))
            // Integer division truncates: 1500 ms logs as "1 s".
            log("finish scheduled in ${delayMs / 1000} s")
        }

        /** Cancels the scheduled finish, if there is one. Idempotent. */
        @JvmStatic
        fun cancelScheduledFinish() {
            val task = scheduledFinish ?: return
            scheduledFinish = null
            mainHandler.removeCallbacks(task)
            log("scheduled finish cancelled")
        }
    }
}
