package com.albeto.apphost.wifi

/**
 * What the engine decided to report about the phone's default network: whether it has working
 * internet, said once per change.
 */
enum class DefaultNetworkReport {
    /**
     * Each value is reported once per change, not repeated while the state holds.
     */
    NO_INTERNET,
    INTERNET_BACK,
}
