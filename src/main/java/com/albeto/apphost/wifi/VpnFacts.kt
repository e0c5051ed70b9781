package com.albeto.apphost.wifi

/** A snapshot of one Network's two VPN capabilities. The rule does not reach into Android. */
data class VpnFacts(val hasVpnTransport: Boolean, val hasInternetCapability: Boolean)
