package com.albeto.apphost.wifi

/**
 * Immutable Wi-Fi milestones reported while connecting to the bike.
 */
sealed interface BikeWifiEvent<out N> {

    /**
     * Every event but NetworkAvailable uses Nothing, so with the covariant N it fits a
     * BikeWifiEvent of any network type.
     */
    data class SearchResult(val found: Boolean) : BikeWifiEvent<Nothing>

    data class ApprovalMayBeAsked(val timeoutMs: Int) : BikeWifiEvent<Nothing>

    data object NoWifiConnectByHand : BikeWifiEvent<Nothing>

    data object PairingQrEnablesAutoConnect : BikeWifiEvent<Nothing>

    data class PlatformCallFailed(
        val what: String,
        val error: String,
    ) : BikeWifiEvent<Nothing>

    /**
     * Frequency and band are always set, while name, channel, RSSI and link speeds may be null.
     */
    data class RadioFacts(
        val name: String?,
        val frequencyMhz: Int,
        val band: RadioBand,
        val channel: Int?,
        val rssiDbm: Int?,
        /** TX/RX link speed in Mbps, or `null` when unknown. */
        val txLinkMbps: Int?,
        val rxLinkMbps: Int?,
        /** Summary line of these facts. */
        val line: String,
    ) : BikeWifiEvent<Nothing>

    data class NotFound(
        val immediate: Boolean,
        val elapsedMs: Long,
        val elapsedSeconds: Long,
        val nextWaitMs: Long,
    ) : BikeWifiEvent<Nothing>

    /** The default network has no internet access right now. */
    data object DefaultNetworkHasNoInternet : BikeWifiEvent<Nothing>

    data object DefaultNetworkHasInternetAgain : BikeWifiEvent<Nothing>

    /** Connect approval was probably not given. */
    data object ApprovalProbablyIgnored : BikeWifiEvent<Nothing>

    /**
     * The only event carrying a network handle; `first` tells the first report apart from later
     * ones.
     */
    data class NetworkAvailable<out N>(
        val network: N,
        val first: Boolean,
    ) : BikeWifiEvent<N>

    data object NetworkLost : BikeWifiEvent<Nothing>

    data object PhoneWifiTurnedOn : BikeWifiEvent<Nothing>

    data object PhoneWifiOff : BikeWifiEvent<Nothing>

    data object Released : BikeWifiEvent<Nothing>
}
