package com.albeto.apphost.wifi

/**
 * Network callback kept free of Android types, so it can be implemented by fakes.
 *
 *  - [onAvailable] fires when a network comes up;
 *  - [onCapabilitiesChanged] fires when a network's capabilities change;
 *  - [onLost] fires when a network goes away;
 *  - [onUnavailable] fires when the request cannot be satisfied.
 */
interface NetworkListener<N> {
    /**
     * N is the network handle type, so tests can pass plain values.
     */
    fun onAvailable(network: N)
    fun onCapabilitiesChanged(network: N)
    fun onLost(network: N)
    fun onUnavailable()
}
