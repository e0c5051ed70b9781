/*
 * Feeds sample lines through redactLogLine and checks what remains. The exact output is pinned
 * only for the psk line, the MAC line and an untouched line. The other checks assert that
 * sensitive text is gone while the neutral prefixes, suffixes or fields stay.
 */
package br.com.albeto.projection.logredaction

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** What leaves the phone in dash.log: secrets masked, identifiers cut, MACs keep their last two octets. */
class LogRedactionTest {
    private fun redacted(line: String) = redactLogLine(line)

    @Test
    fun secretsAreMaskedInKeyValueAndJson() {
        assertEquals("[WIFI] joining CFMOTO-12 psk=«redacted»", redacted("[WIFI] joining CFMOTO-12 psk=hunter2"))
        val json = redacted("""[LINK] {"ssid":"CFMOTO-12","password":"s3cret pass","btpin":"1234"}""")
        assertFalse(json, json.contains("s3cret") || json.contains("1234"))
        assertTrue(json, json.contains("CFMOTO-12"))
        // An escaped quote inside the secret must not end it early: the text on both sides of it
        // has to go.
        val escaped = redacted("""[LINK] "{\"passphrase\":\"abc\\\"def\"}"""")
        assertFalse(escaped, escaped.contains("abc") || escaped.contains("def"))
        val quotedValue = redacted("""[WIFI] {"args":"connect pwd=\"hunter2\""}""")
        assertFalse(quotedValue, quotedValue.contains("hunter2"))
    }

    @Test
    fun identifiersAreCutAndAddressesKeepTheirTail() {
        val huid = redacted("[LINK] CLIENT_INFO huid=STANDIN0001ABCDEF huName=CFDL16")
        assertFalse(huid, huid.contains("STANDIN0001ABCDEF"))
        // The first four characters of the huid stay visible.
        assertTrue(huid, huid.startsWith("[LINK] CLIENT_INFO huid=STAN"))
        val bike = redacted("[BIKE] STANDIN0001 huName=CFDL16-standin screen=800x386")
        assertFalse(bike, bike.contains("STANDIN0001"))
        assertTrue(bike, bike.endsWith("screen=800x386"))
        assertEquals("[BT] bike **:**:**:**:EE:01", redacted("[BT] bike AA:BB:CC:DD:EE:01"))
        // A line with nothing sensitive passes through unchanged.
        assertEquals("[AA] session running", redacted("[AA] session running"))
    }
}
