package br.com.albeto.projection.cleanhost

import android.net.Network

import br.com.albeto.wifi.BikeWifiCredentials

/** The bike Wi-Fi as the link uses it. */
interface BikeNetwork {
    val currentNetwork: Network?

    fun begin(
        credentials: BikeWifiCredentials?,
        listener: BikeNetworkListener,
    )

    /** Stop delivering events to the listener. */
    fun detach()

    /**
     * Shuts the network down. This also stops listener events, as detach does.
     */
    fun release()
}
