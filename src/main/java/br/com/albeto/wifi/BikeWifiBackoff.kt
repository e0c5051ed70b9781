package br.com.albeto.wifi

/**
 * The waits between requests for the bike Wi-Fi after Android refuses one right away, and the
 * log line of a search that found nothing.
 */
object BikeWifiBackoff {

    /** Waits after 1, 2, 3 and 4+ immediate refusals in a row; past the end the last step holds. */
    @JvmField
    val LADDER_MS = longArrayOf(4_000, 8_000, 15_000, 30_000)

    /**
     * One `[WIFI]` line for a request that ended without the network. An immediate end means
     * Android refused it without searching; otherwise it searched for [elapsedMs]. Seconds are
     * rounded, so 1 500 ms shows as "2s".
     */
    @JvmStatic
    fun notFoundText(immediate: Boolean, elapsedMs: Long, nextWaitMs: Long): String {
        val retry = "trying again in ${seconds(nextWaitMs)}s"
        return if (immediate) {
            "[WIFI] bike Wi-Fi request refused right away by Android — $retry"
        } else {
            "[WIFI] bike Wi-Fi not found after ${seconds(elapsedMs)}s — $retry"
        }
    }

    private fun seconds(ms: Long) = if (ms < 0) 0 else (ms + 500) / 1_000
}
