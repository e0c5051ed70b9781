package br.com.albeto.projection.video

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.BatteryManager
import br.com.albeto.night.MapThemeSettings
import br.com.albeto.night.asTimeZoneSource
import br.com.albeto.projection.profile.PhoneNetwork
import br.com.albeto.projection.profile.RailCard
import br.com.albeto.projection.profile.RailCardData
import br.com.albeto.projection.profile.SunEvent
import br.com.albeto.riding.RideService
import br.com.albeto.weather.WeatherDisplay
import java.util.TimeZone
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/** Reads the rail-card's telemetry on a background thread so a provider can serve the latest
 * snapshot: battery, the phone's network (live ConnectivityManager callback), ride data and
 * location. [current] returns empty values until the session starts and whenever a read fails.
 */
object RailCardSource {
    /** Tick period: battery, ride and location are read every 10 s. */
    const val RIDE_EVERY_MS = 10_000L
    /** Battery every 3 ticks (30 s). */
    const val BATTERY_EVERY_TICKS = 3
    /** Last-known location refresh every 60 ticks (10 minutes). */
    const val LOCATION_EVERY_TICKS = 60

    @Volatile private var readings: Readings = Readings()
    @Volatile private var network: PhoneNetwork? = null
    /**
     * Not volatile; read and written only inside the synchronized start and stop, which share this
     * object's monitor.
     */
    private var session: Session? = null

    /** @return the rail-card's live telemetry layered onto the provider-owned clock and outlook.
     *  Safe to call from any thread; degrades to empty until [start] runs (and after [stop]). */
    fun current(hour: Int, minute: Int, weather: WeatherDisplay?): RailCardData {
        // Read the volatile once so every field below comes from the same snapshot, even if a tick
        // replaces it meanwhile.
        val r = readings
        return RailCardData(
            hour = hour,
            minute = minute,
            batteryPercent = r.batteryPercent,
            charging = r.charging,
            network = network,
            rideElapsedMs = r.rideElapsedMs,
            rideDistanceKm = r.rideDistanceKm,
            maxLeanLeftDeg = r.maxLeanLeftDeg,
            maxLeanRightDeg = r.maxLeanRightDeg,
            outsideTemp = weather?.temperature,
            sun = r.sun,
            heading = r.heading,
            altitudeM = r.altitudeM,
            avgSpeedKmh = r.avgSpeedKmh,
            rainCompact = weather?.outlook?.compact,
            rainProbability = weather?.outlook?.bars?.firstOrNull()?.probability,
        )
    }

    /** Opens the session — starts the on-thread executor, the ConnectivityManager callback, and the
     *  periodic battery/location reads. Idempotent. */
    @Synchronized
    fun start(ctx: Context) {
        if (session != null) return
        // The application context is kept so a long-lived session never holds an activity or
        // service context.
        val s = Session(ctx.applicationContext)
        s.open()
        session = s
    }

    /** Closes the session — unregisters network callbacks, shuts down the ticker, and clears the
     *  latest readings so [current] returns to cold-start defaults. Idempotent. */
    @Synchronized
    fun stop() {
        session?.close()
        session = null
        // Reset after close, so current falls back to empty values once stop returns.
        readings = Readings()
        network = null
    }

    /** The read cache. A volatile immutable snapshot read by [current]; replaced wholesale by the
     *  single ticker thread. */
    private class Readings(
        val batteryPercent: Int? = null,
        val charging: Boolean = false,
        val rideElapsedMs: Long? = null,
        val rideDistanceKm: Double? = null,
        val maxLeanLeftDeg: Int? = null,
        val maxLeanRightDeg: Int? = null,
        val heading: String? = null,
        val altitudeM: Double? = null,
        val avgSpeedKmh: Int? = null,
        val sun: SunEvent? = null,
    )

    /** An open session — the task and listener that feed [current]. Owns its own single-thread
     *  executor, shut down on [close]. */
    private class Session(private val ctx: Context) {
        private val connectivity =
            ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        /**
         * Set and checked under the session monitor, so a network callback arriving after close
         * cannot refill the map or overwrite the network.
         */
        private var closed = false

        /** Single daemon worker for the periodic reads; shut down on [close]. */
        private val executor = Executors.newSingleThreadScheduledExecutor { r ->
            Thread(r, "rail-card").apply { isDaemon = true }
        }

        /** Tick counter — drives battery/location strides. Touched only from the ticker thread. */
        private var ticks = 0

        /** Last known location for the sun calculator, used when the ride has no fix — refreshed
         *  every [LOCATION_EVERY_TICKS] ticks. Touched only from the ticker thread. */
        private var lastKnown: Pair<Double, Double>? = null

        /** The ConnectivityManager callback role. Stored so [close] can unregister it. */
        private var callback: ConnectivityManager.NetworkCallback? = null

        /** Tracked per-`Network` so the derived phone network reflects every live network.
         *  Guarded by the session's monitor. */
        private val networks = HashMap<Network, PhoneNetwork>()

        /** Last sticky battery snapshot. Touched only from the ticker thread. */
        private var battery = Battery()

        fun open() {
            watchNetwork()
            // The first tick runs at once (delay 0), so battery and location are read on start.
            // Later ticks start 10 s after the previous one ends, so a slow read stretches the
            // period.
            executor.scheduleWithFixedDelay(::tick, 0, RIDE_EVERY_MS, TimeUnit.MILLISECONDS)
        }

        @Synchronized
        fun close() {
            closed = true
            // Failures are swallowed so the map clear and executor shutdown still run.
            callback?.let { try { connectivity?.unregisterNetworkCallback(it) } catch (_: Exception) {} }
            callback = null
            networks.clear()
            executor.shutdownNow()
        }

        private fun tick() {
            // This catch must stay: an exception escaping a scheduleWithFixedDelay task cancels
            // every later run.
            try {
                // Incremented before any read, so a failed tick still advances the strides.
                val tick = ticks++
                if (tick % BATTERY_EVERY_TICKS == 0) battery = readBattery()
                // Without a ride fix, fall back to the last-known location, refreshed every
                // LOCATION_EVERY_TICKS ticks.
                val ride = RideService.live()
                var location = ride?.lat?.let { lat -> ride.lon?.let { lon -> lat to lon } }
                // Refreshed only on a stride tick that has no ride fix. If the ride has a fix at
                // those ticks, lastKnown stays null, and the sun is then computed without a
                // location.
                if (location == null && tick % LOCATION_EVERY_TICKS == 0) {
                    // A null last location clears the previous lastKnown instead of keeping it.
                    lastKnown = MapThemeSettings.lastLocation(ctx)?.let { it.latitude to it.longitude }
                }
                if (location == null) location = lastKnown
                val now = System.currentTimeMillis()
                // Clamped to 0 when startedAt is ahead of the wall clock, for example after a
                // clock change.
                val rideElapsedMs = ride?.let { maxOf(0L, now - it.startedAt) }
                val next = Readings(
                    batteryPercent = battery.percent,
                    charging = battery.charging,
                    rideElapsedMs = rideElapsedMs,
                    rideDistanceKm = ride?.distanceKm,
                    maxLeanLeftDeg = ride?.maxLeanLeftDeg,
                    maxLeanRightDeg = ride?.maxLeanRightDeg,
                    heading = RailCard.compassPoint(ride?.bearingDeg, ride?.speedKmh),
                    altitudeM = ride?.altitudeM,
                    avgSpeedKmh = RailCard.averageKmh(ride?.distanceKm, rideElapsedMs),
                    sun = RailCard.sunEvent(
                        now,
                        location?.first,
                        location?.second,
                        TimeZone.getDefault().asTimeZoneSource(),
                    ),
                )
                synchronized(this) { if (!closed) readings = next }
            } catch (_: Exception) { /* degrade — leave the previous readings in place */ }
        }

        private fun readBattery(): Battery {
            // A null receiver only returns the sticky broadcast and registers nothing, so there is
            // nothing to unregister.
            val sticky = ctx.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
                ?: return Battery()
            val level = sticky.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
            val scale = sticky.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
            // Any non-zero plug type (AC, USB, wireless) counts as charging.
            val plugged = sticky.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0
            return Battery(percent = RailCard.batteryPercent(level, scale), charging = plugged)
        }

        /**
         * Holding the monitor makes callbacks fired during registration wait in onNetwork, so the
         * seed below can never overwrite their result.
         */
        @Synchronized
        private fun watchNetwork() {
            val cm = connectivity ?: return
            val cb = object : ConnectivityManager.NetworkCallback() {
                override fun onCapabilitiesChanged(n: Network, caps: NetworkCapabilities) {
                    onNetwork(n, caps.classify())
                }
                override fun onLost(n: Network) = onNetwork(n, null)
            }
            // Only internet-capable, validated networks count.
            val req = NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                .build()
            try {
                // A failure reading the active network only loses the seed. The callback is still
                // registered.
                val active = try {
                    cm.getNetworkCapabilities(cm.activeNetwork)
                        ?.takeIf { it.validated() }?.classify()
                } catch (_: Exception) {
                    null
                }
                // Only a seed: the first callback recomputes the value from the map, which starts
                // empty.
                network = active ?: PhoneNetwork.NONE
                cm.registerNetworkCallback(req, cb)
                callback = cb
            } catch (_: Exception) {
                // The callback is not stored on failure, so close has nothing to unregister.
                network = null // callback unavailable
            }
        }

        @Synchronized
        private fun onNetwork(n: Network, kind: PhoneNetwork?) {
            if (closed) return
            // A null kind means the network was lost. A later capability change for the same
            // network replaces its kind.
            if (kind == null) networks.remove(n) else networks[n] = kind
            // Aggregates every live network, so Wi-Fi and cellular together set both flags.
            network = RailCard.phoneNetwork(
                wifi = networks.containsValue(PhoneNetwork.WIFI),
                cellular = networks.containsValue(PhoneNetwork.CELLULAR),
                other = networks.containsValue(PhoneNetwork.OTHER),
            )
        }

        private fun NetworkCapabilities.validated(): Boolean =
            hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)

        private fun NetworkCapabilities.classify(): PhoneNetwork = when {
            // Wi-Fi is checked first, so a network carrying both transports counts as WIFI.
            hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> PhoneNetwork.WIFI
            hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> PhoneNetwork.CELLULAR
            else -> PhoneNetwork.OTHER
        }
    }

    private class Battery(val percent: Int? = null, val charging: Boolean = false)
}
