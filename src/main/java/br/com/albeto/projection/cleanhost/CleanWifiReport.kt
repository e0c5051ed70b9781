/*
 * Maps each BikeWifiEvent to zero, one or two `[WIFI]` log lines, using the known SSID or a
 * generic label in the text. Whether the connection is app-only changes the wording of the connect
 * and loss lines. The report keeps one piece of state: the last default-network internet flag.
 * Each default-network event passes that flag to BikeWifiRules.defaultNetworkChange and then
 * updates it.
 */
package br.com.albeto.projection.cleanhost

import br.com.albeto.wifi.BikeWifiBackoff
import br.com.albeto.wifi.BikeWifiRules
import br.com.albeto.wifi.WifiBand
import com.albeto.apphost.wifi.BikeWifiEvent

/**
 * Turns the shared [BikeWifiEvent]s into the clean tree's `[WIFI]` log lines, and nothing else.
 * The last default-network state is remembered here and handed to
 * [BikeWifiRules.defaultNetworkChange].
 */
class CleanWifiReport(private val ssid: String?, private val appOnly: Boolean) {

    private companion object {
        /** Longest part of an error message put into a log line. */
        const val MAX_ERROR_CHARS = 60
    }

    /**
     * Null until the first default-network event, so the first change is compared against an
     * unknown previous state.
     */
    private var defaultWithoutInternet: Boolean? = null

    /**
     * The when covers every event type and returns a list, so callers log each line in order;
     * SearchResult gives an empty list. The timeout is shown in whole seconds by integer division,
     * e.g. 30000 ms gives "30s" and 1500 ms gives "1s".
     */
    fun lines(event: BikeWifiEvent<*>): List<String> = when (event) {
        is BikeWifiEvent.ApprovalMayBeAsked ->
            listOf(
                CleanWifiLog.TAG + " requesting the bike Wi-Fi for the app only: $name" +
                    " (Android may ask once; ${event.timeoutMs / 1000}s to accept)",
            )
        is BikeWifiEvent.NetworkAvailable<*> ->
            available(network = "${event.network}", first = event.first)
        is BikeWifiEvent.SearchResult -> emptyList()
        // Only an app-only connection adds the note that it retries by itself.
        BikeWifiEvent.NetworkLost ->
            listOf(
                if (appOnly) CleanWifiLog.BIKE_WIFI_LOST + " — retrying on its own"
                else CleanWifiLog.BIKE_WIFI_LOST,
            )
        is BikeWifiEvent.NotFound ->
            listOf(
                BikeWifiBackoff.notFoundText(
                    event.immediate,
                    event.elapsedMs,
                    event.nextWaitMs,
                ),
            )
        BikeWifiEvent.ApprovalProbablyIgnored ->
            listOf(
                CleanWifiLog.TAG + " never connected yet: if Android asked to connect to " +
                    "$name, accept it",
            )
        BikeWifiEvent.PhoneWifiOff ->
            listOf(CleanWifiLog.TAG + " phone Wi-Fi is off — asking the rider to turn it on")
        BikeWifiEvent.PhoneWifiTurnedOn ->
            listOf(CleanWifiLog.TAG + " phone Wi-Fi turned on — requesting the bike Wi-Fi now")
        is BikeWifiEvent.RadioFacts ->
            listOfNotNull(WifiBand.logLine(ssid ?: event.name, event.frequencyMhz))
        // Both events pass through defaultNetwork, which may log nothing if BikeWifiRules finds no
        // change worth reporting.
        BikeWifiEvent.DefaultNetworkHasNoInternet -> defaultNetwork(true)
        BikeWifiEvent.DefaultNetworkHasInternetAgain -> defaultNetwork(false)
        BikeWifiEvent.NoWifiConnectByHand -> listOf(CleanWifiLog.NO_WIFI)
        BikeWifiEvent.PairingQrEnablesAutoConnect ->
            listOf(
                CleanWifiLog.TAG + " $name has no saved password: scan the dash QR in the app " +
                    "to connect automatically",
            )
        is BikeWifiEvent.PlatformCallFailed ->
            listOf(
                CleanWifiLog.TAG + " ${event.what} failed " +
                    "(${event.error.substringBefore(':').take(MAX_ERROR_CHARS)})",
            )
        BikeWifiEvent.Released -> listOf(CleanWifiLog.RELEASED)
    }

    /**
     * Four cases from appOnly and first: an app-only reconnection gives two lines, the second
     * announcing the dash connection restart, and a non-app-only reconnection gives one restart
     * line without the network.
     */
    private fun available(network: String, first: Boolean): List<String> = when {
        appOnly && first ->
            listOf(CleanWifiLog.APP_ONLY_CONNECTED + ": $name ($network)")
        appOnly ->
            listOf(
                CleanWifiLog.TAG + " bike Wi-Fi connected for the app only again: " +
                    "$name ($network)",
                CleanWifiLog.NETWORK_BACK,
            )
        first ->
            listOf(
                CleanWifiLog.TAG + " using the connected Wi-Fi network to talk to the dash" +
                    " ($network)",
            )
        else ->
            listOf(
                CleanWifiLog.TAG + " Wi-Fi connected — restarting the dash connection on this network",
            )
    }

    private fun defaultNetwork(withoutInternet: Boolean): List<String> {
        // The line is computed from the previous state before it is overwritten; the order
        // matters, since reversing it would always compare the new value with itself.
        val line = BikeWifiRules.defaultNetworkChange(defaultWithoutInternet, withoutInternet)
        defaultWithoutInternet = withoutInternet
        return listOfNotNull(line)
    }

    /**
     * Recomputed on every read; a null ssid falls back to the generic label.
     */
    private val name get() = ssid ?: CleanWifiLog.GENERIC_NETWORK_LABEL
}
