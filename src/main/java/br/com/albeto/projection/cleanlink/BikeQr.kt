package br.com.albeto.projection.cleanlink

import br.com.albeto.wifi.BikeWifiCredentials
import br.com.albeto.wifi.BikeWifiRules
import com.albeto.bikelink.qr.PairingCode
import com.albeto.bikelink.qr.PairingQr

/**
 * Lets the application decode the code shown by the dash without touching the wire format, which is
 * the library's job.
 *
 * Only an access point that is not a phone hotspot, with a usable SSID and a non-empty passphrase,
 * yields credentials. Anything else, including what cannot be read, yields null.
 */
internal object BikeQr {

    /**
     * Callable from Java as BikeQr.credentials(...).
     */
    @JvmStatic
    fun credentials(raw: String?): BikeWifiCredentials? {
        // Null or blank input returns before the parser is called.
        if (raw.isNullOrBlank()) return null
        // Any other kind of pairing code yields null.
        val ap = PairingQr.parse(raw) as? PairingCode.AccessPoint ?: return null
        if (ap.modes.phoneHotspot) return null
        // The cleaned SSID is what gets stored; a rejected SSID yields null.
        val ssid = BikeWifiRules.cleanSsid(ap.ssid) ?: return null
        // Only an empty passphrase is rejected; one made of spaces passes unchanged.
        if (ap.passphrase.isEmpty()) return null
        return BikeWifiCredentials(ssid = ssid, password = ap.passphrase)
    }
}
