package com.albeto.bikelink.model

/**
 * Radio mode of a model; DashModel.wifiMode is null when it is unknown.
 */
enum class WifiMode {
    /** The head unit hosts a hotspot we join as a plain client. */
    ACCESS_POINT,

    /** The head unit hosts its own Wi-Fi Direct group. */
    WIFI_DIRECT,
}
