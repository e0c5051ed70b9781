package com.albeto.apphost.wifi

import android.content.Context
import android.net.Network
import android.os.Handler
import android.os.Looper
import com.albeto.apphost.shell.DiscoveryLock
import com.albeto.apphost.shell.ShellLock
import com.albeto.apphost.time.HandlerScheduler
import java.io.IOException
import java.net.Inet4Address

/**
 * The real bike Wi-Fi: thin wiring over [BikeWifiSession]. Session calls are marshalled to the
 * given looper (main by default).
 */
class BikeWifi(
    context: Context,
    genericNetworkLabel: String,
    private val isBikeNetworkName: (String) -> Boolean,
    looper: Looper = Looper.getMainLooper(),
    timings: WifiTimings = WifiTimings(),
    private val listener: (BikeWifiEvent<Network>) -> Unit
) {
    private val scheduler = HandlerScheduler(Handler(looper))
    private val platform = AndroidWifiPlatform(context, scheduler.handler)
    /**
     * The session and the scheduler share one handler, so session work and platform callbacks run
     * on the same looper.
     */
    private val session = BikeWifiSession(platform, scheduler, timings, genericNetworkLabel, UNKNOWN_SSID, listener)

    // The discovery multicast lock, created through the platform like every other system object
    // here; a failing lock call is reported to the listener.
    val discoveryLock: DiscoveryLock by lazy {
        val lock = platform.newMulticastLock("apphost:discovery")
        DiscoveryLock(
            object : ShellLock {
                // Each call forwards to the platform lock; DiscoveryLock reports its failures to
                // the listener.
                override val isHeld get() = lock.isHeld
                override fun acquire() = lock.acquire()
                override fun release() = lock.release()
            }
        ) { e -> listener(BikeWifiEvent.PlatformCallFailed("multicastLock", e)) }
    }

    /** The Network of the active session; null mid-transition or without a joined bike. */
    val currentNetwork: Network? get() = session.currentNetwork

    /** Begins pairing from the given credentials. */
    fun begin(credentials: BikeCredentials?) = scheduler.runOrPost { session.begin(credentials) }

    /** Ends the session and releases the network. */
    fun end() = scheduler.runOrPost { session.end() }

    val isActive: Boolean get() = session.isActive

    /** Sockets over the bike network. */
    fun sockets(errorFactory: (String, Throwable?) -> Exception) =
        BikeNetworkSockets({ session.currentNetwork }, platform.connectivity, errorFactory)

    /** The phone's address on the bike network. */
    fun localAddress(): Inet4Address? =
        BikeNetworkSockets.localIpv4Address(platform.connectivity, session.currentNetwork)

    /** Whether a VPN transport is active. A platform read that failed counts as no VPN seen. */
    fun isVpnActive(): Boolean = try {
        // A throwing read counts as no VPN, so vpnBlocksBikeNetwork then answers with isVpnActive
        // false.
        VpnDiagnosis.isVpnActive(platform.vpnFacts())
    } catch (e: Exception) {
        false
    }

    /** Whether a socket failure looks like a VPN blocking the bike network. */
    fun vpnBlocksBikeNetwork(socketError: Throwable): Boolean =
        VpnDiagnosis.vpnBlocksBikeNetwork(isVpnActive(), socketError)

    /** The platform socket self-test over the held network. */
    fun socketSelfTest(): Throwable? =
        sockets { message, cause -> IOException(message, cause) }.selfTest()

    fun cleanName(raw: String?): String? = NetworkNames.clean(raw, UNKNOWN_SSID)

    /**
     * The name of the network the OS is connected to, read on demand. Null when the platform
     * call fails; the caller owns what null means.
     */
    fun connectedNetworkName(): String? = try {
        // Reads that throw answer null; a successful read is cleaned against the unknown-name
        // placeholder.
        cleanName(platform.connectedRawName())
    } catch (e: Exception) {
        null
    }

    /**
     * Remembers the bike network that was joined, using the name read from the connected network.
     * The decision is [NetworkNames.remember]; the name read is platform.
     */
    fun rememberConnected(saved: BikeCredentials): BikeCredentials {
        val connected = try {
            platform.connectedRawName()
        } catch (e: Exception) {
            null
        }
        // A failed name read passes null, leaving the decision to NetworkNames.remember.
        return NetworkNames.remember(saved, connected, isBikeNetworkName, UNKNOWN_SSID) ?: saved
    }

    /**
     * Composes the range-check input and asks [RangeCheck] for the decision. The connected name
     * and the scan results are read only when Wi-Fi is on and fine location is granted.
     */
    fun isInRange(name: String): RangeAnswer {
        // A null answer means the state is unknown and counts as on; only an explicit false counts
        // as off.
        val wifiOn = platform.isWifiEnabled() != false
        val located = platform.hasFineLocation()
        // The platform reads only run when Wi-Fi is on and location is granted.
        val connectedName = if (wifiOn && located) {
            try {
                platform.connectedRawName()
            } catch (e: Exception) {
                null
            }
        } else null
        // Null here means the scan was not read, unlike an empty list, which means a read that
        // found nothing.
        val scans = if (wifiOn && located) platform.scanEntries() else null
        val input = RangeInput(name, wifiOn, located, connectedName, scans)
        // A fresh scan is requested under the same conditions; its results feed the next check.
        if (wifiOn && located) platform.requestScan()
        return RangeCheck.inRange(input, unknownPlaceholder = UNKNOWN_SSID)
    }

    private companion object {
        /**
         * The name Android reports when the SSID is withheld, for example without location
         * permission.
         */
        const val UNKNOWN_SSID = "<unknown ssid>"
    }
}
