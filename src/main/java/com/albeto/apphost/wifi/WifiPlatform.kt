package com.albeto.apphost.wifi

import com.albeto.apphost.time.Cancellable

/**
 * The Android boundary used by the Wi-Fi layer.
 */
interface WifiPlatform<N> {
    /**
     * A point-in-time read of the default network. watchDefaultNetwork's callback carries no
     * facts, so after each change a caller has to read them here.
     */
    fun readDefaultNetwork(): DefaultNetworkFacts?

    /** Observe changes of the current, possibly absent default network. */
    fun watchDefaultNetwork(onChanged: () -> Unit): Cancellable

    /** Observe Wi-Fi networks as they appear and leave. */
    fun watchWifiNetworks(listener: NetworkListener<N>): Cancellable

    /** A point-in-time look at the current Wi-Fi networks. */
    fun currentWifiNetworks(): List<WifiNetworkInfo<N>>

    /** Request the bike's network by name and passphrase, bounded by [timeoutMs]. */
    fun requestBikeNetwork(
        name: String,
        passphrase: String,
        timeoutMs: Int,
        listener: NetworkListener<N>
    ): Cancellable

    /** Observe the Wi-Fi switch state. */
    fun watchWifiSwitch(listener: (WifiSwitchState) -> Unit): Cancellable

    /** Whether Wi-Fi is enabled, or null when unknown. */
    fun isWifiEnabled(): Boolean?

    /** Return default-network steering to the system. */
    fun clearProcessBinding()

    /** Real radio identity of [network]. */
    fun radioReading(network: N): RadioReading?
}
