/*
 * Covers the control channel's byte framing and the client-info JSON. ControlFrameDecoder keeps
 * partial input between feed calls and emits each message once it is complete. DashInfo reads
 * typed fields from a parsed JSON object and keeps the whole object in raw.
 */
package com.albeto.bikelink.control

import com.albeto.bikelink.json.JsonException
import com.albeto.bikelink.json.JsonValue
import com.albeto.bikelink.model.DashCatalog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class ControlTest {
    @Test
    fun framesSplitAnywhereDecodeAndOversizedOnesThrow() {
        val bytes = ControlMessage(ControlType.CHECK_SN, "abc".encodeToByteArray()).encode() + ControlMessage(ControlType.PROBE).encode()
        val got = ArrayList<ControlMessage>()
        val decoder = ControlFrameDecoder(16)
        // Feeding one byte per call makes the decoder carry a half-read header or body across
        // calls and still emit both messages in order.
        for (i in bytes.indices) decoder.feed(bytes, i, 1) { got += it }
        assertEquals(listOf(ControlType.CHECK_SN, ControlType.PROBE), got.map { it.type })
        assertEquals("abc", got[0].body.decodeToString())
        val big = ControlMessage(ControlType.CLIENT_INFO, ByteArray(17)).encode()
        // Only the first 8 bytes are fed, yet the decoder throws, so the size check runs before
        // the body arrives.
        val e = assertThrows(FramingException::class.java) { ControlFrameDecoder(16).feed(big, 0, 8) {} }
        assertEquals(FramingError.OVERSIZED, e.error)
    }

    @Test
    fun clientInfoJsonFillsDashInfo() {
        val text = """{"huName":"CFDL16 x","channel":37416,"packageName":"linux_no_package","flavor":"51",
            "enableSockServerAuth":false,"supportScreenTouch":false,"extra":[1,null,{"a":"\u0041\n"}]}"""
        val raw = JsonValue.parse(text) as JsonValue.Obj
        val info = DashInfo.from(raw)
        // The number 37416 is kept as its text.
        assertEquals("37416", info.channel)
        assertNull(info.flavor) // sent as text: only raw keeps it
        assertEquals(JsonValue.Str("51"), info.raw["flavor"])
        assertEquals(false, info.enableSockServerAuth)
        assertEquals(DashCatalog.REFERENCE, DashCatalog.identify(info))
        // Encoding and parsing again gives back an equal object, with escapes, null and nesting
        // included.
        assertEquals(raw, JsonValue.parse(raw.encode()))
        // A trailing comma is rejected.
        assertThrows(JsonException::class.java) { JsonValue.parse("{\"a\":1,}") }
        // A body that is not JSON makes json return null instead of throwing.
        assertNull(ControlMessage(ControlType.CLIENT_INFO, "not json".encodeToByteArray()).json())
    }
}
