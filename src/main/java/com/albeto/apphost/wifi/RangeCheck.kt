package com.albeto.apphost.wifi

/**
 * Tri-state ranging heuristic:
 *   connected to the wanted network, or a scan lists it → YES;
 *   else a fresh scan result exists without it → NO;
 *   else (no name, Wi-Fi off, no permission, or no fresh answer) → UNKNOWN.
 */
object RangeCheck {
    const val FRESH_MS = 30_000L

    fun inRange(
        input: RangeInput,
        freshMs: Long = FRESH_MS,
        unknownPlaceholder: String = NetworkNames.UNKNOWN_SSID_PLACEHOLDER,
    ): RangeAnswer {
        // A null or blank wanted name gives UNKNOWN.
        val wanted = input.wantedName?.trim().orEmpty()
        if (wanted.isEmpty()) return RangeAnswer.UNKNOWN
        if (!input.wifiEnabled) return RangeAnswer.UNKNOWN
        if (!input.fineLocationGranted) return RangeAnswer.UNKNOWN

        val connected = NetworkNames.clean(input.connectedRawName, unknownPlaceholder)
        // Being connected wins even with no scan results.
        if (connected != null && connected.equals(wanted, ignoreCase = true)) return RangeAnswer.YES
        val scan = input.scanResults
        if (!scan.isNullOrEmpty()) {
            val seen = scan.any {
                val n = NetworkNames.clean(it.rawName, unknownPlaceholder)
                n != null && n.equals(wanted, ignoreCase = true)
            }
            if (seen) return RangeAnswer.YES
            // One fresh entry is enough. A negative age, or one over freshMs (31000 with the
            // default), counts as stale and gives UNKNOWN.
            if (scan.any { it.ageMs in 0..freshMs }) return RangeAnswer.NO
        }
        return RangeAnswer.UNKNOWN
    }
}
