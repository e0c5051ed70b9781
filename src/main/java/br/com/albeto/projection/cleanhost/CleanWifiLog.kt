/*
 * Holds the fixed `[WIFI]` log messages and builds the WifiTimings the bike Wi-Fi manager runs
 * with, taking its backoff ladder from BikeWifiBackoff.
 */
package br.com.albeto.projection.cleanhost

import br.com.albeto.wifi.BikeWifiBackoff
import com.albeto.apphost.wifi.WifiTimings

/**
 * The clean tree's log constants and timings for the bike Wi-Fi manager.
 */
object CleanWifiLog {

    /**
     * Every message below starts with this prefix; the concatenations are compile-time constants,
     * so they can be used wherever a const is required.
     */
    const val TAG = "[WIFI]"
    const val NO_WIFI = TAG + " no Wi-Fi: connect the phone to the bike Wi-Fi (CFMOTO-…)"
    const val APP_ONLY_CONNECTED = TAG + " bike Wi-Fi connected for the app only"
    const val NETWORK_BACK = TAG + " bike network back — restarting the dash connection"
    const val BIKE_WIFI_LOST = TAG + " bike Wi-Fi lost"
    const val RELEASED = TAG + " bike Wi-Fi released"

    /** Name used for the network when no SSID is known. */
    const val GENERIC_NETWORK_LABEL = "bike Wi-Fi"

    /**
     * The timings the clean tree's Wi-Fi manager runs with: the app's refusal ladder; the retry
     * and default-network waits keep the manager's own defaults.
     */
    fun timings() = WifiTimings(
        immediateLadderMs = BikeWifiBackoff.LADDER_MS.toList(),
    )
}
