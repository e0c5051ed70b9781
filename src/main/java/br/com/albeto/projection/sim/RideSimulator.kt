/*
 * Drives a simulated ride into Android mock-location test providers, once a second on the main
 * handler, for as long as a flag file exists. start reads the flag text as a route spec, loads a
 * built-in or GPX route, registers test providers and posts the tick. Each tick checks that the
 * flag still exists, and push then advances the RoutePlayer, feeds lean and speed to the dash
 * overlay and sends one location to every registered provider. stop cancels the tick, removes the
 * providers and clears the shared active flag. It runs when the flag is removed, on start errors
 * and when mock location is revoked.
 */
package br.com.albeto.projection.sim

import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.location.provider.ProviderProperties
import android.os.Build
import android.os.Handler
import android.os.SystemClock
import br.com.albeto.projection.HomeTestFlags
import br.com.albeto.projection.session.ProjectionComponent
import br.com.albeto.projection.video.DashOverlay
import br.com.albeto.sim.GpxParser
import br.com.albeto.sim.RoutePlayer
import br.com.albeto.sim.RoutePoint
import br.com.albeto.sim.SimLean
import br.com.albeto.sim.SimRouteSpec
import java.io.File
import java.io.IOException
import java.util.Locale

/** Feeds a simulated ride to mock location test providers while the flag file exists. */
class RideSimulator(
    private val context: Context,
    private val log: (String) -> Unit,
    private val main: Handler,
) : ProjectionComponent {

    companion object {
        /** True while a simulated ride feeds the location providers. */
        @Volatile
        @JvmStatic
        var active = false
            private set

        const val FLAG = "simulate-route.flag"
        private const val ACCURACY_M = 5f
        /**
         * With TICK_MS at 1 s, progress and rejection logs appear about every 10 s.
         */
        private const val LOG_EVERY_TICKS = 10
        private const val TICK_MS = 1_000L
    }

    private val flags = HomeTestFlags.current
    private var player: RoutePlayer? = null
    private var lm: LocationManager? = null
    private val providers = mutableListOf<String>()
    /**
     * Replaced with a fresh SimLean on each start, so lean never carries over from an earlier
     * ride.
     */
    private var simLean = SimLean()
    /**
     * Null means no previous tick, so the first heading change is taken as 0.
     */
    private var lastBearingDeg: Double? = null
    private var ticks = 0
    private var finishedLogged = false

    private val tick = object : Runnable {
        override fun run() {
            // A tick still queued after stop finds player null and ends the loop without
            // reposting.
            if (player == null) return
            // Checked on every tick, so deleting the flag file ends the ride within about one
            // tick.
            if (!flags.exists(FLAG)) { log("[SIM] flag removed"); stop(); return }
            push()
            main.postDelayed(this, TICK_MS)
        }
    }

    override fun start() {
        // A second start while a ride is running does nothing.
        if (player != null) return
        val raw = flags.text(FLAG) ?: return
        try {
            // FANZERES is passed as the default route when the spec names none.
            val spec = SimRouteSpec.parse(raw, HomeRoutes.ALIASES, HomeRoutes.FANZERES)
            val points = loadRoute(spec) ?: return
            val p = RoutePlayer(points, spec.loop, holdSec = spec.holdSec)
            val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            // On failure addProviders has already logged and, for a missing gps provider, called
            // stop.
            if (!addProviders(manager)) return
            lm = manager
            // The player is set only after the providers exist, so push never runs without them.
            player = p
            ticks = 0
            finishedLogged = false
            simLean = SimLean()
            lastBearingDeg = null
            active = true
            log(
                "[SIM] route started (${points.size} points, ${km(p.totalM)} km" +
                    (if (spec.loop) ", loop" else "") + ") on ${providers.joinToString(",")}",
            )
            main.post(tick)
        } catch (e: Exception) {
            log("[SIM] could not start: $e")
            // Removes any providers registered before the failure.
            stop()
        }
    }

    override fun stop() {
        main.removeCallbacks(tick)
        // Counts a start that registered providers but never set the player, so that partial state
        // also logs "stopped".
        val wasRunning = player != null || providers.isNotEmpty()
        player = null
        val manager = lm
        providers.forEach { name ->
            if (manager != null) try { manager.removeTestProvider(name) } catch (e: Exception) { }
        }
        providers.clear()
        lm = null
        active = false
        if (wasRunning) log("[SIM] stopped")
    }

    @Throws(IOException::class)
    private fun loadRoute(spec: SimRouteSpec): List<RoutePoint>? {
        // Without a GPX file the route comes from HomeRoutes.byName, which always returns a route.
        val file = spec.gpxFile ?: return HomeRoutes.byName(spec.builtin)
        val gpx = File(context.filesDir, file)
        if (!gpx.isFile) {
            log("[SIM] GPX file not found in files/: $file")
            return null
        }
        val points = GpxParser.parse(gpx.readText())
        // Zero or one point cannot form a leg, so the start is abandoned with a log line.
        if (points.size < 2) {
            log("[SIM] GPX file has no usable points: $file")
            return null
        }
        return points
    }

    /** Registers gps, network and (API 31+) fused test providers; gps is required. */
    private fun addProviders(manager: LocationManager): Boolean {
        val names = mutableListOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
        // The fused provider is added only on API 31 and above.
        if (Build.VERSION.SDK_INT >= 31) names.add(LocationManager.FUSED_PROVIDER)

        names.forEach { name ->
            try {
                // drop a leftover test provider before re-adding it
                try { manager.removeTestProvider(name) } catch (e: Exception) { }
                addTestProvider(manager, name)
                manager.setTestProviderEnabled(name, true)
                // Only providers that registered successfully are recorded, so stop removes
                // exactly these.
                providers.add(name)
            } catch (e: SecurityException) {
                // gps is first in names, so when it is refused nothing has been registered and
                // returning at once leaves nothing behind.
                if (name == LocationManager.GPS_PROVIDER) {
                    log("[SIM] SK Rider is not the mock location app — pick it in Developer options")
                    return false
                }
                log("[SIM] test provider $name refused: ${e.message}")
            } catch (e: Exception) {
                log("[SIM] test provider $name failed: $e")
            }
        }
        // Reached when gps failed with a non-security error; setting lm lets stop remove network
        // or fused if they were registered.
        if (LocationManager.GPS_PROVIDER !in providers) {
            log("[SIM] no GPS test provider: simulator off")
            lm = manager
            stop()
            return false
        }
        return true
    }

    @Suppress("DEPRECATION")
    private fun addTestProvider(manager: LocationManager, name: String) {
        if (Build.VERSION.SDK_INT >= 31) {
            manager.addTestProvider(
                name,
                ProviderProperties.Builder()
                    .setHasSatelliteRequirement(name == LocationManager.GPS_PROVIDER)
                    .setHasAltitudeSupport(true).setHasSpeedSupport(true).setHasBearingSupport(true)
                    .setPowerUsage(ProviderProperties.POWER_USAGE_LOW)
                    .setAccuracy(ProviderProperties.ACCURACY_FINE)
                    .build(),
            )
        } else {
            // Older overload with the same capabilities: no network, cell or cost requirement;
            // satellite only for gps; altitude, speed and bearing supported.
            manager.addTestProvider(
                name, false, name == LocationManager.GPS_PROVIDER,
                false, false, true, true, true,
                ProviderProperties.POWER_USAGE_LOW, ProviderProperties.ACCURACY_FINE,
            )
        }
    }

    private fun push() {
        val p = player ?: return
        val manager = lm ?: return
        // Advances 1.0 per call, matching the one-second TICK_MS.
        val state = p.step(1.0)
        val dHeading = lastBearingDeg?.let { SimLean.headingChangeDeg(it, state.bearingDeg) } ?: 0.0
        lastBearingDeg = state.bearingDeg
        // A heading change of 0 on the first tick yields no turn input for the lean.
        val leanDeg = simLean.update(dHeading, state.speedMps, 1.0)
        // Overlay errors are ignored so the location feed keeps running; speed × 3.6 turns m/s
        // into km/h, e.g. 13.9 → about 50.
        try { DashOverlay.update(leanDeg.toFloat(), (state.speedMps * 3.6).toFloat()) }
        catch (e: Exception) { }

        // One wall-clock time and one elapsed-realtime stamp are shared by all providers for this
        // tick.
        val t = System.currentTimeMillis()
        val nanos = SystemClock.elapsedRealtimeNanos()
        for (name in providers) {
            val loc = Location(name)
            loc.latitude = state.lat
            loc.longitude = state.lon
            loc.altitude = 100.0
            loc.accuracy = ACCURACY_M
            loc.bearing = state.bearingDeg.toFloat()
            loc.speed = state.speedMps.toFloat()
            loc.time = t
            loc.elapsedRealtimeNanos = nanos
            loc.bearingAccuracyDegrees = 5f
            loc.speedAccuracyMetersPerSecond = 0.5f
            loc.verticalAccuracyMeters = 10f
            try {
                manager.setTestProviderLocation(name, loc)
            } catch (e: SecurityException) {
                // Mock location was revoked in Developer options: stop the ride.
                log("[SIM] mock location revoked (Developer options): stopping")
                // After stop, run still reposts the tick once; that tick sees player null and ends
                // the loop.
                stop()
                return
            } catch (e: Exception) {
                // Non-permission rejections are logged only on ticks divisible by 10, so a
                // repeating failure does not flood the log.
                if (ticks % LOG_EVERY_TICKS == 0) log("[SIM] $name location rejected: $e")
            }
        }
        ticks++
        when {
            // The finish is logged once; later ticks keep sending the parked end position.
            state.finished && !finishedLogged -> {
                finishedLogged = true
                log("[SIM] route finished at km ${km(p.odometerM)} (parked at the end)")
            }
            // Logs progress on ticks such as 10 and 20, but not after the finish.
            ticks % LOG_EVERY_TICKS == 0 && !state.finished ->
                log("[SIM] at km ${km(p.odometerM)}, ${(state.speedMps * 3.6).toInt()} km/h")
        }
    }

    /**
     * Locale.US forces a dot as the decimal separator, e.g. 12345 m becomes "12.3".
     */
    private fun km(m: Double) = "%.1f".format(Locale.US, m / 1000.0)
}
