package com.albeto.bikelink.qr

import java.net.URLDecoder

/**
 * Reads the text of a QR code shown by a bike (or anything else the camera saw) into a
 * [PairingCode]. Two dialects ([QrDialect]): the standard Wi-Fi QR, and the dash's token of URL
 * query parameters, which may carry the same access point plus the bike's mac, model id, serial,
 * channel and connection-mode bits ([ConnectionModes]), or only the discovery part of them.
 */
object PairingQr {

    fun parse(raw: String): PairingCode {
        val text = raw.trim()
        if (text.isEmpty()) return PairingCode.NotPairing(NotPairingReason.EMPTY)
        if (text.startsWith("WIFI:", ignoreCase = true)) return wifi(text.substring(5))
        val params = queryParams(text) ?: return PairingCode.NotPairing(NotPairingReason.UNRECOGNISED)
        return token(text, params)
    }

    /** `T:WPA;S:name;P:secret;;` with `\` escaping `;`, `,`, `:` and `\`. */
    private fun wifi(body: String): PairingCode {
        val fields = HashMap<String, String>()
        val value = StringBuilder()
        var key: String? = null
        var i = 0
        while (i < body.length) {
            val c = body[i++]
            when {
                c == '\\' && i < body.length -> value.append(body[i++])
                c == ':' && key == null -> { key = value.toString().uppercase(); value.clear() }
                c == ';' -> {
                    key?.let { fields[it] = value.toString() }
                    key = null
                    value.clear()
                }
                else -> value.append(c)
            }
        }
        key?.let { fields[it] = value.toString() }
        val ssid = fields["S"]?.takeIf { it.isNotEmpty() }
        val auth = fields["T"]?.takeIf { it.isNotEmpty() }
        val passphrase = fields["P"]
        // An open network ("nopass", or no type given) needs no passphrase; anything else does.
        if (ssid == null || (passphrase.isNullOrEmpty() && auth != null && !auth.equals("nopass", ignoreCase = true))) {
            return PairingCode.NotPairing(NotPairingReason.MISSING_CREDENTIALS)
        }
        return PairingCode.AccessPoint(ssid, passphrase.orEmpty(), QrDialect.WIFI, auth = auth)
    }

    private fun token(text: String, p: Map<String, String>): PairingCode {
        val ssid = p["ssid"]?.takeIf { it.isNotEmpty() }
        val passphrase = p["pwd"] ?: p["password"]
        val mac = p["mac"]?.takeIf { it.isNotEmpty() }
        val modelId = (p["model"] ?: p["modelid"])?.takeIf { it.isNotEmpty() }
        val action = p["action"]?.let(::number)
        return when {
            ssid != null && !passphrase.isNullOrEmpty() -> PairingCode.AccessPoint(
                ssid = ssid,
                passphrase = passphrase,
                dialect = QrDialect.TOKEN,
                auth = p["auth"],
                mac = mac,
                name = p["name"],
                modelId = modelId,
                serial = p["sn"] ?: p["serial"],
                channel = p["ch"] ?: p["channel"],
                action = action ?: 0,
            )
            ssid != null -> PairingCode.NotPairing(NotPairingReason.MISSING_CREDENTIALS)
            // The vehicle's papers (VIN, model, year): nothing to connect to.
            "vin" in p -> PairingCode.NotPairing(NotPairingReason.VEHICLE_INFO)
            // No access point, but what discovery needs to find the bike.
            mac != null || modelId != null || action != null ->
                PairingCode.Reversed(mac, modelId, action ?: 0)
            // A plain link is the code that leads to the official app's download page.
            text.startsWith("http://", true) || text.startsWith("https://", true) ->
                PairingCode.NotPairing(NotPairingReason.APP_DOWNLOAD)
            else -> PairingCode.NotPairing(NotPairingReason.UNRECOGNISED)
        }
    }

    /**
     * The query parameters of a URL or of a bare `k=v&k=v` text, keys lower-cased; an empty map
     * for a URL without a query, null for text that is neither.
     */
    private fun queryParams(text: String): Map<String, String>? {
        val isUrl = Regex("^[a-zA-Z][a-zA-Z0-9+.-]*://\\S+$").matches(text)
        val query = when {
            '?' in text -> text.substringAfter('?').substringBefore('#')
            isUrl -> return emptyMap()
            '=' in text && text.none { it.isWhitespace() } -> text
            else -> return null
        }
        val out = LinkedHashMap<String, String>()
        for (pair in query.split('&')) {
            val k = pair.substringBefore('=')
            if (k.isEmpty()) continue
            out[decode(k).lowercase()] = decode(pair.substringAfter('=', ""))
        }
        if (out.isEmpty() && !isUrl) return null
        return out
    }

    private fun decode(s: String): String =
        try {
            URLDecoder.decode(s, "UTF-8")
        } catch (_: IllegalArgumentException) {
            s
        }

    /** Decimal or `0x` hex, as the action bits are written either way. */
    private fun number(s: String): Int? =
        if (s.startsWith("0x", ignoreCase = true)) s.substring(2).toIntOrNull(16) else s.toIntOrNull()
}
