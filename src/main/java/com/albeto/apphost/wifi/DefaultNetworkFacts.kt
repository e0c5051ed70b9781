package com.albeto.apphost.wifi

/**
 * What the phone's CURRENT default network is, reduced to two yes/no facts. The host reads a
 * platform object into this vocabulary ([WifiPlatform.readDefaultNetwork]) rather than the engine
 * reaching for one of its own.
 */
data class DefaultNetworkFacts(
    val isWifi: Boolean,
    val isValidated: Boolean,
)
