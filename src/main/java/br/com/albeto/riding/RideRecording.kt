package br.com.albeto.riding

/**
 * GPS ride recorder: accumulates distance, the GPS track, sustained max speed
 * and lean, and a 1 Hz lean series.
 */
class RideRecording(
    val id: String,
    val startedAt: Long,
    /** Capture origin tag: "app", "auto" or "dash". */
    val origin: String,
) {
    private val estimator = GpsEstimator()
    private val maxSpeed = SustainedMax()
    private val maxLean = SustainedMax()
    private val series = ArrayDeque<Int>()
    /**
     * Starting at -1 makes the first call, at second 0, always append a series entry.
     */
    private var lastSecond = -1L
    private var distanceM = 0.0
    /**
     * The first accurate fix only anchors the distance origin, because distance needs two points.
     */
    private var hasLast = false
    private var lastLat = 0.0
    private var lastLon = 0.0
    private var lastT = 0L

    /** GPS track, rate-gated by [trackIntervalMs] and decimated to stay under [MAX_TRACK] points. */
    private val track = ArrayList<TrackPoint>()
    private var lastPointT: Long? = null
    private var trackIntervalMs = TRACK_INTERVAL_MS

    /** Bike this ride belongs to; null when unknown. Volatile: may be set from another thread. */
    @Volatile
    var bikeId: String? = null

    /** Distance accumulated from accepted fixes, in km. */
    val distanceKm: Double
        get() = distanceM / 1000.0

    /**
     * Feed one GPS fix. [accuracyM] null = unknown quality.
     *
     * [sensor], when given, supplies the lean instead of the GPS estimate;
     * speed and G stay GPS-derived either way. [sensor] null keeps the GPS lean.
     */
    fun process(
        nowMs: Long,
        fixMs: Long,
        lat: Double,
        lon: Double,
        accuracyM: Double?,
        speedMps: Double?,
        headingDeg: Double?,
        sensor: SensorReading? = null,
    ): Sample {
        val base = estimator.process(fixMs, speedMps, headingDeg)
        // An untrusted sensor reading contributes lean 0, and the sample's lean is NaN.
        val untrusted = sensor != null && !sensor.trusted
        val out = if (sensor != null) {
            if (untrusted) base.copy(leanDeg = 0, leanRawDeg = 0)
            else base.copy(leanDeg = sensor.leanDeg, leanRawDeg = sensor.leanRawDeg)
        } else {
            base
        }
        // A missing accuracy counts as good enough.
        val accurate = accuracyM == null || accuracyM <= MAX_ACCURACY_M
        // Plausibility outlier gate: fixes implying more than MAX_SPEED_MPS are skipped.
        var plausible = true
        if (accurate) {
            if (hasLast) {
                val delta = LeanMath.haversineM(lastLat, lastLon, lat, lon)
                val dt = (fixMs - lastT) / 1000.0
                // Example: 150 m in 2 s is 75 m/s, over 70 m/s (252 km/h), so this fix adds no
                // distance.
                val speedPlausible = if (dt > 0.0) !(delta / dt > MAX_SPEED_MPS)
                                     else !(delta > MAX_SPEED_MPS)
                // A rejected fix leaves the anchor in place, so the next fix is measured from the
                // last plausible point.
                plausible = speedPlausible
                if (speedPlausible) {
                    distanceM += delta
                    lastLat = lat; lastLon = lon; lastT = fixMs
                }
            } else {
                lastLat = lat; lastLon = lon; lastT = fixMs; hasLast = true
            }
            // Track point, rate-gated by trackIntervalMs.
            val lp = lastPointT
            // The first accurate fix always becomes a track point.
            if (plausible && (lp == null || fixMs - lp >= trackIntervalMs)) {
                track.add(TrackPoint(fixMs, lat, lon, out.speedKmh.toFloat(), out.leanDeg.toFloat()))
                lastPointT = fixMs
                // 3000 points at 2 s span about 100 minutes; after decimation 1500 remain, with a
                // 4 s gate.
                if (track.size >= MAX_TRACK) decimateTrack()
            }
        }
        // Sensor lean only accrues while trusted and moving at
        // MIN_SENSOR_MAX_LEAN_SPEED_KMH or faster; GPS lean always does.
        val leaning = sensor == null || (!untrusted && out.speedKmh >= MIN_SENSOR_MAX_LEAN_SPEED_KMH)
        // Maxima accrue only from good fixes; bad GPS interrupts the sustained window.
        if (accurate) {
            // An untrusted lean, or one below the speed floor, breaks the window instead of
            // feeding a zero.
            if (leaning) maxLean.add(fixMs, out.leanRawDeg) else maxLean.interrupt()
            // Speed is fed as a positive value, so its maximum is read from right.
            maxSpeed.add(fixMs, out.speedKmh)
        } else {
            maxLean.interrupt()
            maxSpeed.interrupt()
        }

        // A clock earlier than startedAt reads as elapsed 0.
        val elapsed = (nowMs - startedAt).coerceAtLeast(0L)
        val second = elapsed / 1000
        // One entry per new wall-clock second; skipped seconds are not backfilled. 1200 entries is
        // 20 minutes at one per second.
        if (second > lastSecond) {
            series.addLast(out.leanDeg)
            while (series.size > MAX_SERIES) series.removeFirst()
            lastSecond = second
        }
        return Sample(
            // NaN marks an untrusted sensor lean.
            leanDeg = if (untrusted) Float.NaN else out.leanDeg.toFloat(),
            speedKmh = out.speedKmh.toFloat(),
            lateralG = out.lateralG.toFloat(),
            longG = out.longG.toFloat(),
            elapsedMs = elapsed,
            distanceKm = distanceKm,
            maxLeftDeg = maxLean.left,
            maxRightDeg = maxLean.right,
        )
    }

    /** Keep every other point and double the sampling interval: same time span in half the memory. */
    private fun decimateTrack() {
        val kept = track.filterIndexed { i, _ -> i % 2 == 0 }
        track.clear()
        track.addAll(kept)
        trackIntervalMs *= 2
        // lastPointT moves to the last kept point, so the doubled gate is measured from a point
        // still in the track.
        lastPointT = track.lastOrNull()?.t
    }

    fun toRide(nowMs: Long) = NativeRide(
        id = id,
        startedAt = startedAt,
        durationMs = (nowMs - startedAt).coerceAtLeast(0L),
        distanceKm = distanceKm,
        maxSpeedKmh = maxSpeed.right,
        maxLeanLeftDeg = maxLean.left,
        maxLeanRightDeg = maxLean.right,
        leanSeries = series.toList(),
        track = track.toList(),
        origin = origin,
        bikeId = bikeId,
    )

    companion object {
        const val MAX_ACCURACY_M = 30.0
        const val MAX_SERIES = 1200
        const val MAX_SPEED_MPS = 70.0
        const val MAX_TRACK = 3000
        const val TRACK_INTERVAL_MS = 2000L

        /** Rides at or below this max speed, or shorter than [MIN_RIDE_DISTANCE_KM], are discardable. */
        const val MIN_RIDE_SPEED_KMH = 10.0
        const val MIN_RIDE_DISTANCE_KM = 0.2

        /** Minimum speed for a sensor lean to count toward the maxima. */
        const val MIN_SENSOR_MAX_LEAN_SPEED_KMH = 10

        /** Coerce an unknown origin tag to "app". */
        @JvmStatic
        fun validOrigin(origin: String?): String = when (origin) {
            "auto" -> "auto"
            "dash" -> "dash"
            else -> "app"
        }

        @JvmStatic
        fun isDiscardable(maxSpeedKmh: Int, distanceKm: Double): Boolean =
            maxSpeedKmh <= MIN_RIDE_SPEED_KMH || distanceKm < MIN_RIDE_DISTANCE_KM

        @JvmStatic
        fun isDiscardable(p: NativeRide): Boolean =
            isDiscardable(p.maxSpeedKmh, p.distanceKm)
    }
}
