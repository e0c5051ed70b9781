/*
 * Checks how PairingQr.parse sorts a scanned code. WIFI: strings and ssid/pwd query strings become
 * an AccessPoint carrying credentials and modes. Vehicle data, a mac-and-model code, a WIFI: code
 * without a password, an app link, blank input and free text each map to their own non-pairing
 * result.
 */
package com.albeto.bikelink.qr

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class PairingQrTest {
    @Test
    fun accessPointCodes() {
        // The backslash escapes the semicolon, so it stays inside the SSID instead of ending the
        // S: field.
        assertEquals(
            PairingCode.AccessPoint("CFMOTO-12;34", "s3cret", QrDialect.WIFI, auth = "WPA"),
            PairingQr.parse("WIFI:T:WPA;S:CFMOTO-12\\;34;P:s3cret;;"),
        )
        // Query values are percent-decoded, so pa%20ss becomes "pa ss". The same keys are also
        // parsed from a bare query with no URL in front, as the next test shows.
        val token = PairingQr.parse("https://dash.example/p?ssid=CFMOTO-9&pwd=pa%20ss&mac=AA:BB&model=37426&action=0x41")
            as PairingCode.AccessPoint
        assertEquals("pa ss", token.passphrase)
        assertEquals("37426", token.modelId)
        assertTrue(token.modes.accessPoint && token.modes.bluetooth)
    }

    @Test
    fun phoneHotspotCodeIsMarkedAsSuch() {
        val code = PairingQr.parse("ssid=MyPhone&pwd=12345678&action=128") as PairingCode.AccessPoint
        assertTrue(code.modes.phoneHotspot)
    }

    @Test
    fun codesThatAreNotAnAccessPoint() {
        assertEquals(PairingCode.NotPairing(NotPairingReason.VEHICLE_INFO), PairingQr.parse("vin=LCETDL4B0N1000001&model=800MT&year=2023"))
        // A mac and model with no ssid come back as a Reversed code, with the action kept as the
        // number 8.
        assertEquals(PairingCode.Reversed("AA:BB:CC", "66660736", 8), PairingQr.parse("mac=AA:BB:CC&model=66660736&action=8"))
        // A WIFI: code with an SSID but no P: field is not accepted as an access point.
        assertEquals(PairingCode.NotPairing(NotPairingReason.MISSING_CREDENTIALS), PairingQr.parse("WIFI:T:WPA;S:CFMOTO-1;;"))
        assertEquals(PairingCode.NotPairing(NotPairingReason.APP_DOWNLOAD), PairingQr.parse("https://apps.example/cfmoto"))
        assertEquals(PairingCode.NotPairing(NotPairingReason.EMPTY), PairingQr.parse("  "))
        assertEquals(PairingCode.NotPairing(NotPairingReason.UNRECOGNISED), PairingQr.parse("hello world"))
    }
}
