/*
 * Adapts BikeWifi, which runs on its own handler thread, to BikeNetwork. begin records a log
 * report and the listener, then starts BikeWifi. Each BikeWifi event comes back through onEvent,
 * which logs it and passes network and search results on. The listener field is shared by begin,
 * detach, release and the handler thread. release runs once, ending BikeWifi before quitting the
 * thread.
 */
package br.com.albeto.projection.cleanhost

import android.content.Context
import android.net.Network
import android.os.HandlerThread

import br.com.albeto.wifi.BikeWifiCredentials
import br.com.albeto.wifi.BikeWifiRules
import br.com.albeto.wifi.WifiMode

import com.albeto.apphost.shell.DiscoveryLock
import com.albeto.apphost.wifi.BikeCredentials
import com.albeto.apphost.wifi.BikeNetworkSockets
import com.albeto.apphost.wifi.BikeWifi
import com.albeto.apphost.wifi.BikeWifiEvent

import java.net.InetAddress
import java.util.concurrent.atomic.AtomicBoolean

/** The bike Wi-Fi observer, running on its own handler thread. */
class CleanBikeNetwork(
    context: Context,
    private val log: (String) -> Unit,
    private val isStopped: () -> Boolean,
) : BikeNetwork {
    private val app = context.applicationContext
    /**
     * The thread is started here because BikeWifi below is built on its looper.
     */
    private val thread = HandlerThread("clean-host-wifi").apply { start() }

    @Volatile private var listener: BikeNetworkListener? = null

    @Volatile private var report = CleanWifiReport(null, false)

    private val wifi =
        BikeWifi(
            app,
            "bike Wi-Fi",
            { name: String -> BikeWifiRules.isBikeSsid(name) },
            thread.looper,
            CleanWifiLog.timings(),
            ::onEvent,
        )

    private val released = AtomicBoolean(false)

    override val currentNetwork: Network? get() = wifi.currentNetwork

    override fun begin(
        credentials: BikeWifiCredentials?,
        listener: BikeNetworkListener,
    ) {
        // App-only mode decides both the report contents and whether the password is passed.
        val appOnly = BikeWifiRules.mode(credentials) == WifiMode.APP_ONLY
        report = CleanWifiReport(credentials?.ssid, appOnly)
        this.listener = listener
        // The password goes along only in app-only mode.
        wifi.begin(credentials?.let { BikeCredentials(it.ssid, it.password.takeIf { appOnly }) })
    }

    override fun detach() {
        listener = null
    }

    override fun release() {
        // compareAndSet turns every release after the first into a no-op.
        if (!released.compareAndSet(false, true)) return
        listener = null
        wifi.end()
        thread.quitSafely()
    }

    /** Logs each BikeWifi event and, unless stopped, passes network and search
     *  results on to the listener. */
    private fun onEvent(event: BikeWifiEvent<Network>) {
        for (line in report.lines(event)) log(line)
        // The volatile listener is read once, so a detach during dispatch cannot null it mid-call.
        // Events are still logged when detached or stopped.
        val l = listener ?: return
        if (isStopped()) return
        // Other event types are only logged.
        when (event) {
            is BikeWifiEvent.NetworkAvailable -> l.onNetwork(event.network)
            is BikeWifiEvent.SearchResult -> l.onSearchResult(event.found)
            else -> Unit
        }
    }

    fun sockets(errorFactory: (String, Throwable?) -> Exception): BikeNetworkSockets = wifi.sockets(errorFactory)

    fun localAddress(): InetAddress? = wifi.localAddress()

    val discoveryLock: DiscoveryLock get() = wifi.discoveryLock
}
