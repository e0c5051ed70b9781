/*
 * Maps a frequency in MHz to its Wi-Fi band and channel, then formats a log line from them. Both
 * channel and describe call band first. So a frequency outside the three ranges gives a null
 * channel and an "unknown band" text.
 */
package br.com.albeto.wifi

object WifiBand {
    /** The three Wi-Fi bands, with the label the log lines show. */
    enum class Band(val label: String) {
        GHZ_2_4("2.4 GHz"),
        GHZ_5("5 GHz"),
        GHZ_6("6 GHz"),
    }

    @JvmStatic
    fun band(mhz: Int): Band? = when (mhz) {
        in 2_401..2_495 -> Band.GHZ_2_4
        in 4_910..5_895 -> Band.GHZ_5
        in 5_925..7_125 -> Band.GHZ_6
        else -> null
    }

    @JvmStatic
    fun channel(mhz: Int): Int? = when (band(mhz)) {
        // 2484 is special-cased as channel 14; otherwise, for example, 2437 gives (2437 - 2407) /
        // 5 = 6.
        Band.GHZ_2_4 ->
            if (mhz == 2_484) 14 else (mhz - 2_407).takeIf { it > 0 && it % 5 == 0 }?.div(5)
        // Below 5000 the base is 4000, so 4920 gives 184; 5180 gives 36.
        Band.GHZ_5 ->
            (mhz - if (mhz < 5_000) 4_000 else 5_000).takeIf { it % 5 == 0 }?.div(5)
        // 5935 is special-cased as channel 2; otherwise, for example, 5955 gives 1.
        Band.GHZ_6 ->
            if (mhz == 5_935) 2 else (mhz - 5_950).takeIf { it > 0 && it % 5 == 0 }?.div(5)
        null -> null
    }

    @JvmStatic
    fun describe(mhz: Int): String {
        val band = band(mhz) ?: return "unknown band ($mhz MHz)"
        val channel = channel(mhz)
        return if (channel != null) "${band.label} (channel $channel)" else "${band.label} ($mhz MHz)"
    }

    @JvmStatic
    fun logLine(ssid: String?, mhz: Int): String? {
        // A zero or negative frequency gives no line at all.
        if (mhz <= 0) return null
        val name = BikeWifiRules.cleanSsid(ssid) ?: "bike Wi-Fi"
        return "[WIFI] $name ${describe(mhz)}"
    }
}
