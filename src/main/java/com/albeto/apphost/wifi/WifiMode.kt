package com.albeto.apphost.wifi

/** Which network strategy to use. */
enum class WifiMode {
    /** Chosen when both a network name and a passphrase are given. */
    APP_ONLY,

    /** Chosen otherwise: the currently connected network is used. */
    CONNECTED_NETWORK
}
