/*
 * Adapts the Android Wi-Fi stack to the WifiPlatform interface, with Network as the handle type.
 * Every watch or request method registers a receiver or network callback on the shared handler and
 * returns a Cancellable that unregisters it, ignoring the IllegalArgumentException raised for an
 * already-removed registration. Network callbacks are wrapped in Forwarder, which relays events to
 * the caller's NetworkListener and keeps the readings map current: a reading is cached on each
 * capabilities change and dropped on loss. radioReading and connectedRawName consult that cache
 * before querying live state, and several queries return null instead of throwing when the
 * platform call fails.
 */
package com.albeto.apphost.wifi

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import android.os.Build
import android.os.Handler
import android.os.SystemClock
import com.albeto.apphost.time.Cancellable
import java.util.concurrent.ConcurrentHashMap

/**
 * The real Wi-Fi platform: the one place that touches the Android Wi-Fi stack
 * (ConnectivityManager + WifiManager + the Wi-Fi state broadcast).
 *
 * Every callback and receiver runs on [handler].
 */
class AndroidWifiPlatform(
    context: Context,
    private val handler: Handler,
) : WifiPlatform<Network> {
    /**
     * Registrations go through the application context, so they are not tied to the lifetime of
     * the context passed in.
     */
    private val app: Context = context.applicationContext
    /**
     * Both service lookups use !!, so construction throws if either system service is unavailable.
     */
    val connectivity: ConnectivityManager =
        app.getSystemService(ConnectivityManager::class.java)!!
    private val wifiManager: WifiManager = app.getSystemService(WifiManager::class.java)!!

    /** Latest Wi-Fi reading per [Network], taken from the callbacks' transport info. */
    private val readings = ConcurrentHashMap<Network, RadioReading>()

    /**
     * Returns null rather than false when the query throws, so callers can tell "unknown" apart
     * from "off".
     */
    override fun isWifiEnabled(): Boolean? =
        try {
            wifiManager.isWifiEnabled
        } catch (_: Exception) {
            null
        }

    override fun requestBikeNetwork(
        name: String,
        passphrase: String,
        timeoutMs: Int,
        listener: NetworkListener<Network>,
    ): Cancellable {
        // Pins the request to one SSID secured with a WPA2 passphrase.
        val specifier =
            WifiNetworkSpecifier
                .Builder()
                .setSsid(name)
                .setWpa2Passphrase(passphrase)
                .build()
        // Removing the INTERNET capability lets a local-only network with no internet access
        // satisfy the request.
        val request =
            NetworkRequest
                .Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .setNetworkSpecifier(specifier)
                .build()
        val callback = newCallback(listener)
        // If no matching network appears within timeoutMs, the platform calls onUnavailable, which
        // Forwarder passes on to the listener.
        connectivity.requestNetwork(request, callback, handler, timeoutMs)
        // Unregistering a request drops the negotiated network.
        return Cancellable { unregister(callback) }
    }

    override fun watchWifiSwitch(listener: (WifiSwitchState) -> Unit): Cancellable {
        val receiver =
            object : BroadcastReceiver() {
                override fun onReceive(
                    c: Context?,
                    intent: Intent?,
                ) {
                    if (intent == null || intent.action != WifiManager.WIFI_STATE_CHANGED_ACTION) return
                    listener(
                        when (intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN)) {
                            WifiManager.WIFI_STATE_DISABLING -> WifiSwitchState.DISABLING
                            WifiManager.WIFI_STATE_DISABLED -> WifiSwitchState.DISABLED
                            WifiManager.WIFI_STATE_ENABLING -> WifiSwitchState.ENABLING
                            WifiManager.WIFI_STATE_ENABLED -> WifiSwitchState.ENABLED
                            else -> WifiSwitchState.UNKNOWN
                        },
                    )
                }
            }
        registerSystemReceiver(app, receiver, IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION), handler)
        // Swallowing IllegalArgumentException makes a second cancel harmless.
        return Cancellable {
            try {
                app.unregisterReceiver(receiver)
            } catch (_: IllegalArgumentException) {
            }
        }
    }

    /**
     * Networks whose capabilities read as null are skipped along with non-Wi-Fi ones. Each
     * remaining network is reported with its validated flag.
     */
    override fun currentWifiNetworks(): List<WifiNetworkInfo<Network>> =
        allNetworks().mapNotNull { network ->
            val caps = connectivity.getNetworkCapabilities(network)
            if (caps?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true) {
                WifiNetworkInfo(network, caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED))
            } else {
                null
            }
        }

    /**
     * Observes every Wi-Fi network without requesting one. It uses the same Forwarder, so these
     * events also fill the readings cache.
     */
    override fun watchWifiNetworks(listener: NetworkListener<Network>): Cancellable {
        val request =
            NetworkRequest
                .Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .build()
        val callback = newCallback(listener)
        connectivity.registerNetworkCallback(request, callback, handler)
        return Cancellable { unregister(callback) }
    }

    /**
     * Collapses the three callback kinds into one argument-free notification; callers re-read
     * state, for example with readDefaultNetwork.
     */
    override fun watchDefaultNetwork(onChanged: () -> Unit): Cancellable {
        val callback =
            object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) = onChanged()

                override fun onLost(network: Network) = onChanged()

                override fun onCapabilitiesChanged(
                    network: Network,
                    networkCapabilities: NetworkCapabilities,
                ) = onChanged()
            }
        connectivity.registerDefaultNetworkCallback(callback, handler)
        return Cancellable { unregister(callback) }
    }

    /**
     * Returns null when there is no active network or its capabilities cannot be read.
     */
    override fun readDefaultNetwork(): DefaultNetworkFacts? {
        val active = connectivity.activeNetwork ?: return null
        val caps = connectivity.getNetworkCapabilities(active) ?: return null
        return DefaultNetworkFacts(
            isWifi = caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI),
            isValidated = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED),
        )
    }

    override fun radioReading(network: Network): RadioReading? {
        // Precedence: cached callback reading -> live transport info -> deprecated connection
        // info below API 31 -> whatever is cached.
        val fromCaps = readings[network]
        // A cached reading is trusted only when its frequency is positive. For example, a cached 0
        // MHz falls through to live info, which might report 5180 MHz and be returned.
        if (fromCaps != null && fromCaps.frequencyMhz > 0) return fromCaps
        val liveInfo =
            connectivity.getNetworkCapabilities(network)?.transportInfo as? WifiInfo
        if (liveInfo != null) {
            val fromLive = toReading(liveInfo)
            if (fromLive.frequencyMhz > 0) return fromLive
        }
        // The deprecated connection info describes the current connection rather than the given
        // network, and it is returned whatever its frequency.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            @Suppress("DEPRECATION")
            wifiManager.connectionInfo?.let { return toReading(it) }
        }
        // This last fallback can yield a zero-frequency cached reading, or null if nothing was
        // cached.
        return readings[network]
    }

    /**
     * Passing null removes any process-wide network binding, so sockets follow the default network
     * again.
     */
    override fun clearProcessBinding() {
        @Suppress("DEPRECATION")
        connectivity.bindProcessToNetwork(null)
    }

    /**
     * Yields one entry for every network with readable capabilities, not only VPNs, recording
     * whether each is a VPN and whether it claims internet capability.
     */
    fun vpnFacts(): List<VpnFacts> =
        allNetworks().mapNotNull { network ->
            connectivity.getNetworkCapabilities(network)?.let { caps ->
                VpnFacts(
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN),
                    caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET),
                )
            }
        }

    fun hasFineLocation(): Boolean =
        app.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) ==
            android.content.pm.PackageManager.PERMISSION_GRANTED

    /** Best raw (unnormalized) connected SSID (rawName ladder: cached Wi-Fi callback rawName ->
     *  callback transport SSID -> deprecated connection info). */
    fun connectedRawName(): String? {
        // Returns the first name found on any Wi-Fi network, trying the cached rawName before that
        // network's transport SSID. The deprecated connection info is used only when no Wi-Fi
        // network yields a name.
        for (network in allNetworks()) {
            val caps = connectivity.getNetworkCapabilities(network) ?: continue
            if (!caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) continue
            readings[network]?.rawName?.let { return it }
            (caps.transportInfo as? WifiInfo)?.ssid?.let { return it }
        }
        @Suppress("DEPRECATION")
        return wifiManager.connectionInfo?.ssid
    }

    fun scanEntries(): List<ScanEntry>? =
        try {
            // Ages are computed in ms. For example, now = 100000 and timestamp = 95000000 µs gives
            // 95000 ms, so the age is 5000.
            val now = SystemClock.elapsedRealtime()
            wifiManager.scanResults?.map { scan ->
                // ScanResult.timestamp is microseconds since boot; compare against elapsedRealtime.
                ScanEntry(scan.SSID, now - scan.timestamp / 1000)
            }
        } catch (_: Exception) {
            null
        }

    /**
     * Both failures and the boolean result of startScan are ignored.
     */
    fun requestScan() {
        @Suppress("DEPRECATION")
        try {
            wifiManager.startScan()
        } catch (_: Exception) {
        }
    }

    /**
     * Because the lock is not reference-counted, one release undoes any number of acquire calls.
     */
    fun newMulticastLock(tag: String): WifiManager.MulticastLock =
        wifiManager.createMulticastLock(tag).apply { setReferenceCounted(false) }

    @Suppress("DEPRECATION")
    private fun allNetworks(): Array<Network> = connectivity.allNetworks

    /**
     * Makes repeated cancellation of the same callback harmless.
     */
    private fun unregister(callback: ConnectivityManager.NetworkCallback) {
        try {
            connectivity.unregisterNetworkCallback(callback)
        } catch (_: IllegalArgumentException) {
        }
    }

    /**
     * Link speeds of zero or below become null. Frequency and RSSI are copied unchanged, so a 0
     * MHz frequency marks a reading that radioReading skips past.
     */
    private fun toReading(info: WifiInfo): RadioReading =
        RadioReading(
            rawName = info.ssid,
            frequencyMhz = info.frequency,
            rssiDbm = info.rssi,
            txLinkMbps = info.txLinkSpeedMbps.takeIf { it > 0 },
            rxLinkMbps = info.rxLinkSpeedMbps.takeIf { it > 0 },
        )

    /** On API 31+ the callback is built with FLAG_INCLUDE_LOCATION_INFO so its transport info
     *  carries location-sensitive fields. Forwards every event to [listener], caching a Wi-Fi
     *  reading when one is present.
     */
    private fun newCallback(listener: NetworkListener<Network>): ConnectivityManager.NetworkCallback =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // The flag lets transport info carry location-sensitive fields such as the SSID. The
            // flag-taking constructor exists only on API 31+, which is why Forwarder has two
            // constructors.
            Forwarder(listener, ConnectivityManager.NetworkCallback.FLAG_INCLUDE_LOCATION_INFO)
        } else {
            Forwarder(listener)
        }

    private inner class Forwarder : ConnectivityManager.NetworkCallback {
        constructor(listener: NetworkListener<Network>) : super() {
            this.listener = listener
        }

        constructor(listener: NetworkListener<Network>, flags: Int) : super(flags) {
            this.listener = listener
        }

        private val listener: NetworkListener<Network>

        override fun onAvailable(network: Network) = listener.onAvailable(network)

        /**
         * The cache is updated before the listener runs, so a listener that calls radioReading
         * sees the new reading.
         */
        override fun onCapabilitiesChanged(
            network: Network,
            networkCapabilities: NetworkCapabilities,
        ) {
            (networkCapabilities.transportInfo as? WifiInfo)?.let { readings[network] = toReading(it) }
            listener.onCapabilitiesChanged(network)
        }

        override fun onLost(network: Network) {
            // The stale reading is removed before the listener is told, so the lost network no
            // longer resolves from the cache.
            readings.remove(network)
            listener.onLost(network)
        }

        override fun onUnavailable() = listener.onUnavailable()
    }

    companion object {
        /** Registers [receiver] on [handler], passing the explicit exported flag on API 33+. */
        fun registerSystemReceiver(
            context: Context,
            receiver: BroadcastReceiver,
            filter: IntentFilter,
            handler: Handler,
        ) {
            // API 33+ uses the overload with an explicit export flag. Older releases use the
            // flagless overload, with its lint warning suppressed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(
                    receiver,
                    filter,
                    null,
                    handler,
                    Context.RECEIVER_EXPORTED,
                )
            } else {
                @Suppress("UnspecifiedRegisterReceiverFlag")
                context.registerReceiver(receiver, filter, null, handler)
            }
        }
    }
}
