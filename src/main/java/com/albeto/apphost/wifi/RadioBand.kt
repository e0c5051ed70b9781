package com.albeto.apphost.wifi

/**
 * The three Wi-Fi bands this app knows. [UNKNOWN] for anything outside them.
 */
enum class RadioBand(val label: String) {
    GHZ_2_4("2.4 GHz"),
    GHZ_5("5 GHz"),
    GHZ_6("6 GHz"),
    /**
     * Shown with the raw frequency, since no channel applies.
     */
    UNKNOWN("unknown band"),
}
