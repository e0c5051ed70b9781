package br.com.albeto.projection.weather

import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.SystemClock
import br.com.albeto.projection.HomeTestFlags
import br.com.albeto.weather.Weather
import br.com.albeto.weather.WeatherDemo
import br.com.albeto.weather.WeatherDemoMode
import br.com.albeto.weather.WeatherDisplay
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import kotlin.jvm.JvmStatic

/**
 * Keeps the weather report fresh. A process-lifetime singleton: [start]ed once, read through
 * [current], and all of its fetching runs on ONE daemon executor thread (or the network callbacks
 * that drive it). Every public method is `@JvmStatic`.
 *
 * The refresh rides Android's network callbacks:
 *  - the first attempt waits for an internet-capable, validated network (`onAvailable`), with a
 *    short timer as a fallback;
 *  - a failed fetch retries with the delay from [Weather.retryDelayMs];
 *  - with no network left, the loop parks until `onAvailable` re-fires it;
 *  - the fetch goes through the most recently reported network, or the default one when none was
 *    reported.
 * Location comes from the system's LAST-KNOWN fix (no live request), so a missing permission or fix
 * just means no report.
 *
 * The demo injection ([FLAG_DEMO]) is read through [HomeTestFlags] and is pure data.
 */
object DashWeather {

    /** The demo flag name, read through [HomeTestFlags]. */
    const val FLAG_DEMO = "weather-demo.flag"

    /** The newest successful fetch (the display is built once, at fetch time, not per frame). */
    private class Report(val display: WeatherDisplay, val fetchedAtMs: Long)

    /**
     * Written on the executor thread and read by current() from any thread.
     */
    @Volatile private var report: Report? = null

    /** The demo mode set through the flag; [WeatherDemoMode.REAL] shows the fetched report. */
    @Volatile private var demo: WeatherDemoMode = WeatherDemoMode.REAL

    /** The live refresh loop, or null when not started. */
    private var session: Session? = null

    /** The current display; null until the first report (or while the flag forces empty). The age
     * cap is re-checked on every call, so a report that goes stale stops being shown without any
     * refresh in between. */
    @JvmStatic
    fun current(nowMs: Long = SystemClock.elapsedRealtime()): WeatherDisplay? = when (demo) {
        // NONE hides even a fresh report.
        WeatherDemoMode.NONE -> null
        WeatherDemoMode.SAMPLE -> WeatherDemo.sample
        WeatherDemoMode.REAL -> report?.takeIf { Weather.isFresh(it.fetchedAtMs, nowMs) }?.display
    }

    /**
     * Maps the demo flag to the [demo] mode and logs each CHANGE once, so "the flag is live" is
     * diagnosable from the log alone.
     */
    @JvmStatic
    fun checkDemoFlag(flags: HomeTestFlags, log: (String) -> Unit) {
        val mode = WeatherDemo.mode(flags.text(FLAG_DEMO))
        // Logs only on a change, so repeated checks with the same flag stay quiet.
        if (mode == demo) return
        demo = mode
        log("[WEATHER] demo: ${when (mode) {
            WeatherDemoMode.NONE -> "no report"
            WeatherDemoMode.SAMPLE -> "sample report"
            WeatherDemoMode.REAL -> "off (real report)"
        }}")
    }

    /**
     * Begins refreshing on the application context. A re-entry closes the previous session first,
     * so exactly one callback stays registered. Returns immediately; the first fetch is scheduled
     * through the same loop every later one uses.
     */
    @JvmStatic
    @Synchronized
    fun start(ctx: Context, log: (String) -> Unit) {
        // Closes the old session first, so only one network callback stays registered.
        stop()
        session = Session(ctx.applicationContext, log).also { it.open() }
    }

    /** Closes the session. Also the [start] re-entry reset. */
    @JvmStatic
    @Synchronized
    fun stop() {
        session?.close()
        session = null
    }

    // --- Background work (executor thread only) --------------------------------------------------

    /** One fetch attempt: location → request → retained display. Returns success. */
    private fun refresh(ctx: Context, network: Network?, log: (String) -> Unit): Boolean {
        // Stays empty until the URL is built, so earlier failures log without a host.
        var host = ""
        try {
            val location = lastKnownLocation(ctx)
            if (location == null) {
                log("[WEATHER] refresh failed: no known location${keptSuffix()}")
                return false
            }
            val url = URL(Weather.url(location.latitude, location.longitude))
            // Only the host is logged; the coordinates in the query never reach the log.
            host = " (${url.host})"
            val snapshot = Weather.parse(httpGet(url, network))
            if (snapshot == null) {
                log("[WEATHER] refresh failed: unexpected answer${keptSuffix()}")
                return false
            }
            val display = Weather.display(snapshot)
            // Elapsed realtime matches current()'s default clock, so wall-clock changes do not
            // affect freshness.
            report = Report(display, SystemClock.elapsedRealtime())
            log("[WEATHER] updated: ${display.temperature} ${display.condition.name.lowercase()} — ${display.outlook.text}")
            return true
        } catch (e: InterruptedException) {
            Thread.currentThread().interrupt() // keep the interrupt from shutdownNow()
            return false
        } catch (e: Exception) {
            log("[WEATHER] refresh failed: ${e.javaClass.simpleName}$host${keptSuffix()}")
            return false
        }
    }

    /**
     * Goes through current(), so the suffix follows the demo mode and the age cap, not just
     * whether a report exists.
     */
    private fun keptSuffix(): String = if (current() != null) " (keeping the last report)" else ""

    /** True when either location permission is granted. */
    private fun hasLocationPermission(ctx: Context): Boolean =
        ctx.checkSelfPermission("android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED ||
            ctx.checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED

    /** The most recent last-known fix across every provider, or null when none has ever fixed. */
    private fun lastKnownLocation(ctx: Context): Location? {
        if (!hasLocationPermission(ctx)) return null
        val manager = ctx.getSystemService("location") as? LocationManager ?: return null
        return manager.allProviders
            .mapNotNull { provider -> try { manager.getLastKnownLocation(provider) } catch (e: Exception) { null } }
            .maxByOrNull { it.elapsedRealtimeNanos }
    }

    /** A plain GET returning the body; opened through [network] when the callback handed one,
     * otherwise through the default network. */
    private fun httpGet(url: URL, network: Network?): String {
        val connection = (network?.openConnection(url) ?: url.openConnection()) as HttpURLConnection
        try {
            connection.connectTimeout = 10_000
            connection.readTimeout = 10_000
            connection.setRequestProperty("Accept", "application/json")
            val code = connection.responseCode
            // Any status other than 200 becomes an IOException, which refresh logs only by its
            // class name.
            if (code != HttpURLConnection.HTTP_OK) throw IOException("HTTP $code")
            return connection.inputStream.bufferedReader().readText()
        } finally {
            // Runs on the error paths too, so a failed request never leaves the connection open.
            connection.disconnect()
        }
    }

    /**
     * One refresh loop. Everything mutable is guarded by `this`: the network callback fires on the
     * framework's thread, [schedule] on ours. `[WEATHER]` lines name the host being contacted and the
     * failure class — never coordinates, addresses, or response bodies.
     */
    private class Session(private val ctx: Context, private val log: (String) -> Unit) {
        /**
         * One daemon thread serializes fetches and does not keep the process alive.
         */
        private val executor: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { r ->
            Thread(r, "dash-weather").apply { isDaemon = true }
        }
        private val connectivity = ctx.getSystemService("connectivity") as? ConnectivityManager
        private val networks = LinkedHashSet<Network>()

        // Guarded by `this`.
        private var callback: ConnectivityManager.NetworkCallback? = null
        private var pending: ScheduledFuture<*>? = null
        private var failures = 0
        /**
         * Starts true because the first attempt is the timer that waits for onAvailable.
         */
        private var waitingForNetwork = true
        private var closed = false

        /** Registers the callback; registration failure degrades to a default-network loop. */
        fun open() = synchronized(this) {
            val cb = object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) = onNetwork(network, true)
                override fun onLost(network: Network) = onNetwork(network, false)
            }
            val request = NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                .build()
            try {
                (connectivity ?: throw IllegalStateException("no ConnectivityManager"))
                    .registerNetworkCallback(request, cb)
                // Stored only after registration succeeds, so close() unregisters only a
                // registered callback.
                callback = cb
                // onAvailable is usually already on its way; the timer covers one that never comes.
                schedule(FIRST_CHECK_MS, firstCheck = true)
            } catch (e: Exception) {
                log("[WEATHER] network callback unavailable (${e.javaClass.simpleName}): using the default network")
                // With no callback this clears waitingForNetwork and fetches at once on the
                // default network.
                schedule(0L)
            }
        }

        /** Cancels the loop and unregisters; a fetch that finishes afterwards is not rescheduled. */
        @Synchronized
        fun close() {
            // Set first, so a callback or run() racing with teardown sees the session as closed.
            closed = true
            callback?.let {
                try {
                    // An unregister failure is ignored so the rest of the teardown still runs.
                    connectivity?.unregisterNetworkCallback(it)
                } catch (e: Exception) {
                }
            }
            callback = null
            networks.clear()
            // true interrupts a running fetch; refresh turns the interrupt into a quiet failure.
            pending?.cancel(true)
            pending = null
            executor.shutdownNow()
        }

        /** Network up → schedule a fetch when [Weather.refreshOnNetwork] asks for one; down → forget it. */
        private fun onNetwork(network: Network, available: Boolean) {
            synchronized(this) {
                if (closed) return
                if (!available) {
                    networks.remove(network)
                    return
                }
                networks.add(network)
                if (Weather.refreshOnNetwork(waitingForNetwork, failures)) schedule(0L)
            }
        }

        /** Schedules the next attempt, replacing any pending one (guarded by the caller). */
        private fun schedule(delayMs: Long, firstCheck: Boolean = false) {
            // false lets a fetch that is already running finish; only an attempt that has not
            // started yet is dropped.
            pending?.cancel(false)
            // Only the first-check timer keeps the "waiting for a network" state; any other attempt clears it.
            if (!firstCheck) waitingForNetwork = false
            pending = try {
                executor.schedule({ run() }, delayMs, TimeUnit.MILLISECONDS)
            } catch (e: RejectedExecutionException) {
                null // close() won the race: the loop is over.
            }
        }

        private fun run() {
            val network: Network?
            synchronized(this) {
                if (closed) return
                // A LinkedHashSet keeps first-insertion order, and re-adding a network does not
                // move it, so this is the most recently reported network still available (a
                // network that merely re-fires keeps its earlier place).
                network = networks.lastOrNull()
                // A null callback means registration failed; then a null network is passed on and
                // the fetch uses the default network instead of parking.
                if (network == null && callback != null) {
                    // Internet is a prerequisite: nothing to try until onAvailable re-fires the loop.
                    waitingForNetwork = true
                    // Parks the loop with nothing scheduled; only onNetwork can start it again,
                    // and waitingForNetwork tells Weather.refreshOnNetwork that it is parked.
                    pending = null
                    log("[WEATHER] no internet: waiting for a network${keptSuffix()}")
                    return
                }
            }
            // The fetch runs outside the lock so network callbacks and close() are not blocked for
            // the length of the connect and read timeouts.
            val ok = refresh(ctx, network, log)
            synchronized(this) {
                // close() may have run during the fetch; this check keeps a finished fetch from
                // being rescheduled.
                if (closed) return
                // A success resets the count, so the retry delay always starts again from
                // Weather.retryDelayMs(0).
                failures = if (ok) 0 else failures + 1
                schedule(Weather.retryDelayMs(failures))
            }
        }
    }

    /** Delay of the first check after the network callback is registered. */
    private const val FIRST_CHECK_MS = 2_000L
}
