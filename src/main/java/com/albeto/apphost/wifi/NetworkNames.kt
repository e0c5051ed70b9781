package com.albeto.apphost.wifi

/**
 * Turns WifiManager's raw SSID into a sane displayed name.
 *
 * WifiInfo.getSSID() hands back the name in double quotes, or the literal
 * placeholder "<unknown ssid>" when it cannot be read.
 */
object NetworkNames {
    const val UNKNOWN_SSID_PLACEHOLDER = "<unknown ssid>"

    /** Clean a raw SSID. Returns null for null/blank/unknown. */
    fun clean(raw: String?, unknownPlaceholder: String = UNKNOWN_SSID_PLACEHOLDER): String? {
        if (raw == null) return null
        var name = raw.trim()
        // length >= 2 stops a lone quote from matching both ends, where substring(1, 0) would
        // throw.
        if (name.length >= 2 && name.startsWith('"') && name.endsWith('"')) {
            name = name.substring(1, name.length - 1)
        }
        if (name.isEmpty()) return null
        // Checked after unquoting, so a quoted placeholder is also dropped.
        if (name.equals(unknownPlaceholder, ignoreCase = true)) return null
        return name
    }

    /**
     * "Remember the live network": given the saved credentials, the raw SSID
     * Android reported, and the caller's bike predicate, return what to remember.
     * Returns [saved] unchanged when there is nothing new to remember.
     */
    fun remember(
        saved: BikeCredentials?,
        connectedRaw: String?,
        isBikeName: (String) -> Boolean,
        unknownPlaceholder: String = UNKNOWN_SSID_PLACEHOLDER,
    ): BikeCredentials? {
        val name = clean(connectedRaw, unknownPlaceholder) ?: return saved
        if (!isBikeName(name)) return saved
        // Same name in different case keeps saved as is; only a different bike name replaces it,
        // with null as the second field.
        if (saved != null && saved.name.equals(name, ignoreCase = true)) return saved
        return BikeCredentials(name, null)
    }
}
