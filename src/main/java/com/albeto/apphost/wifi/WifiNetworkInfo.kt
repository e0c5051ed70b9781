package com.albeto.apphost.wifi

/** A Wi-Fi network and whether the platform currently validates it. */
data class WifiNetworkInfo<N>(val network: N, val validated: Boolean)
