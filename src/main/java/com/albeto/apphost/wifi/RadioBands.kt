package com.albeto.apphost.wifi

/**
 * Band and channel notes for a Wi-Fi frequency.
 */
object RadioBands {

    /**
     * Frequencies outside the known band ranges come back UNKNOWN rather than
     * being forced into a band.
     */
    fun bandOf(frequencyMhz: Int): RadioBand = when (frequencyMhz) {
        in 2401..2495 -> RadioBand.GHZ_2_4
        in 4910..5895 -> RadioBand.GHZ_5
        in 5925..7125 -> RadioBand.GHZ_6
        else -> RadioBand.UNKNOWN
    }

    /** Channel number, or null when there isn't one. */
    fun channelOf(frequencyMhz: Int): Int? = when (bandOf(frequencyMhz)) {
        // 2484 MHz is off the 5 MHz grid. Example: 2412 gives (2412 - 2407) / 5 = 1.
        RadioBand.GHZ_2_4 -> if (frequencyMhz == 2484) 14 else exactPositive(frequencyMhz - 2407)
        // Below 5000 MHz the base is 4000: 4920 gives 184, and 5180 gives 36.
        RadioBand.GHZ_5 -> exactPositive(if (frequencyMhz < 5000) frequencyMhz - 4000 else frequencyMhz - 5000)
        // 5935 is off the grid. 5955 gives 1, and 5950 gives offset 0, so null.
        RadioBand.GHZ_6 -> if (frequencyMhz == 5935) 2 else exactPositive(frequencyMhz - 5950)
        RadioBand.UNKNOWN -> null
    }

    /**
     * "5 GHz (channel 36)". Frequency-only when no band or channel is assigned.
     * Null for 0/negative (no active network).
     */
    fun describe(frequencyMhz: Int): String? {
        if (frequencyMhz <= 0) return null
        val band = bandOf(frequencyMhz)
        // band is UNKNOWN here, so this reads "unknown band (N MHz)".
        if (band == RadioBand.UNKNOWN) return "${band.label} ($frequencyMhz MHz)"
        val channel = channelOf(frequencyMhz)
        return if (channel != null) "${band.label} (channel $channel)"
        else "${band.label} ($frequencyMhz MHz)"
    }

    /** "MyNetwork: 5 GHz (channel 36)", or null with nothing to report. */
    fun factsLine(cleanedName: String?, genericLabel: String, frequencyMhz: Int): String? {
        val band = describe(frequencyMhz) ?: return null
        return "${cleanedName ?: genericLabel}: $band"
    }

    /**
     * Off-grid offsets return null. Example: 2410 gives offset 3, so null.
     */
    private fun exactPositive(offsetMhz: Int): Int? =
        if (offsetMhz > 0 && offsetMhz % 5 == 0) offsetMhz / 5 else null
}
