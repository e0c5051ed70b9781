/*
 * Checks the accessory LED code by what it outputs: which family an advertised name maps to, the
 * exact bytes each family's frame builders produce, the ordered frame list of a custom effect, and
 * each family's capability flags. Frames are compared as hex strings made by hex, so a mismatch
 * prints both whole frames. A family reports a command it can't send by returning a null frame,
 * which compares as null.
 */
package br.com.albeto.accessory

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class LedFamilyTest {
    /**
     * Masks each byte to 0..255 before formatting, so a signed byte such as -1 prints as FF rather
     * than a negative number. Bytes come out as two upper-case digits joined by single spaces, and
     * a null frame gives null.
     */
    private fun hex(frame: ByteArray?) = frame?.joinToString(" ") { "%02X".format(it.toInt() and 0xFF) }

    @Test
    fun familyIsToldApartByAdvertisedName() {
        // The cases pin the edges of name matching: lower case and surrounding spaces still match,
        // and a name with text before the marker or without a numbered suffix lands on LEDDMX_01.
        // An LED name that matches nothing, such as LEDX, falls back to LEDBLE. Keys must stay
        // distinct, because mapOf keeps only the last of a repeated key and would silently drop a
        // case.
        val cases = mapOf(
            "LEDDMX-02-77" to LedFamily.LEDDMX_B02, "leddmx-05-1" to LedFamily.LEDDMX_B,
            "LEDDMX-00-01" to LedFamily.LEDDMX_A, "LEDDMX-03-9" to LedFamily.LEDDMX_A,
            "X-LEDDMX-03-9" to LedFamily.LEDDMX_01, "LEDDMX-07" to LedFamily.LEDDMX_01,
            "LEDBLE-02AB" to LedFamily.LEDBLE_02, " ledble-04 " to LedFamily.LEDBLE_03,
            "LEDBLE-9" to LedFamily.LEDBLE, "LEDCAR-01-1" to LedFamily.LEDCAR_01,
            "LEDCAR-02-1" to LedFamily.LEDCAR_02, "LEDCAR" to LedFamily.LEDCAR_00,
            "LEDSUN-1" to LedFamily.LEDSUN, "LEDLIKE" to LedFamily.LEDLIKE, "LEDX" to LedFamily.LEDBLE,
        )
        // The name is the assertion message, so a failure says which case broke.
        cases.forEach { (name, family) -> assertEquals(name, family, LedFamily.fromAdvertisedName(name)) }
        // A missing name yields DEFAULT instead of failing.
        assertEquals(LedFamily.DEFAULT, LedFamily.fromAdvertisedName(null))
        assertTrue(LedFamily.recognises("ledstage"))
        assertFalse(LedFamily.recognises("Speaker"))
        assertFalse(LedFamily.recognises(null))
    }

    @Test
    fun framesFollowEachFamilysLayout() {
        assertEquals("7E FF 05 03 01 02 03 FF EF", hex(LedFrames.color(LedFamily.LEDBLE, 1, 2, 3)))
        // The channel values 300 and -4 lie outside a byte, so this line fixes what the builder
        // emits for out-of-range input.
        assertEquals("7E FF 05 03 FF 00 03 00 EF", hex(LedFrames.color(LedFamily.LEDBLE_02, 300, -4, 3)))
        assertEquals("7E 05 01 02 03 00 FF FF EF", hex(LedFrames.color(LedFamily.LEDBLE_03, 1, 2, 3)))
        assertEquals("7E 01 64 00 FF FF FF FF EF", hex(LedFrames.brightness(LedFamily.LEDBLE_03, 150)))
        assertEquals("7E FF 05 03 01 02 03 00 EF", hex(LedFrames.color(LedFamily.LEDSTAGE, 1, 2, 3)))
        assertEquals("7D 02 01 FF 01 02 03 FF DF", hex(LedFrames.color(LedFamily.LEDSMART, 1, 2, 3)))
        assertEquals("7A 01 00 FF FF FF FF FF AF", hex(LedFrames.power(LedFamily.LEDSUN, false)))
        assertEquals("70 02 32 FF FF FF FF FF 0F", hex(LedFrames.brightness(LedFamily.LEDLIKE, 50)))
        assertEquals("7B 07 01 02 03 00 FF 00 BF", hex(LedFrames.color(LedFamily.LEDCAR_02, 1, 2, 3)))
        assertEquals("7B 00 07 01 02 03 00 FF BF", hex(LedFrames.color(LedFamily.LEDCAR_01, 1, 2, 3)))
        // DMX colours are raised to full scale; brightness carries a 0..32 copy in byte 3.
        assertEquals("7B FF 07 FF 80 00 00 FF BF", hex(LedFrames.color(LedFamily.LEDDMX_A, 100, 50, 0)))
        assertEquals("7B 07 FF 80 00 00 FF FF BF", hex(LedFrames.color(LedFamily.LEDDMX_B, 100, 50, 0)))
        assertEquals("7B FF 01 10 32 00 FF FF BF", hex(LedFrames.brightness(LedFamily.LEDDMX_01, 50)))
        assertEquals("7B FF 03 D2 FF FF FF FF BF", hex(LedFrames.effect(LedFamily.LEDDMX_A, 0x300)))
        assertEquals("7B FF 06 00 FF FF FF FF BF", hex(LedFrames.effectPaused(LedFamily.LEDDMX_01, true)))
        assertEquals("7B FF 01 FF 28 01 FF FF BF", hex(LedFrames.musicLevel(LedFamily.LEDDMX_B, 40)))
        // This uses the same level as the LEDDMX_B line above, and the two strings differ in one
        // byte, which keeps the two similarly named families apart.
        assertEquals("7B FF 01 0C 28 01 FF FF BF", hex(LedFrames.musicLevel(LedFamily.LEDDMX_B02, 40)))
        assertEquals("7B 16 01 04 FF FF FF FF BF", hex(LedFrames.musicStyle(LedFamily.LEDDMX_B, 9)))
        // What a family can't say is null rather than another family's frame.
        assertNull(LedFrames.color(LedFamily.LEDSUN, 1, 2, 3))
        // These nulls agree with the capability flags checked below: LEDCAR_01 reports no pause,
        // and LEDDMX_01 reports no custom effects.
        assertNull(LedFrames.effectPaused(LedFamily.LEDCAR_01, true))
        assertNull(LedFrames.effect(LedFamily.LEDBLE, 1))
        assertNull(LedFrames.customEffect(LedFamily.LEDDMX_01, 0, intArrayOf(0xFF0000), 50, 0, false))
    }

    @Test
    fun customEffectPlanSelectsPaintsAndTrails() {
        // The plan lists frames in send order, so comparing the mapped list checks each frame and
        // their order; two colours in give six frames out. The !! fails at once if the plan is
        // null.
        val plan = LedFrames.customEffect(LedFamily.LEDDMX_A, 2, intArrayOf(0x804000, 0x0000FF), 70, 1, true)!!
        assertEquals(
            listOf("7B FF 13 02 FF FF FF FF BF", "7B 01 0E FD FF 80 00 02 BF", "7B 02 0E FD 00 00 FF 02 BF",
                "7B FF 0D 01 FF FF FF FF BF", "7B FF 02 46 FF 00 FF FF BF", "7B FF 0F 01 FF FF FF FF BF"),
            plan.map { hex(it.frame) },
        )
        // A slot of 0x0D, or an empty colour list, yields no plan at all.
        assertNull(LedFrames.customEffect(LedFamily.LEDDMX_A, 0x0D, intArrayOf(1), 50, 0, false))
        assertNull(LedFrames.customEffect(LedFamily.LEDDMX_A, 0, intArrayOf(), 50, 0, false))
    }

    @Test
    fun capabilitiesAreProbedFromTheBuilder() {
        val dmxA = LedFamily.LEDDMX_A.capabilities
        assertTrue(dmxA.color && dmxA.namedEffects && dmxA.pause && dmxA.customEffects && dmxA.musicBar)
        val car01 = LedFamily.LEDCAR_01.capabilities
        assertTrue(car01.effects && car01.customEffects)
        assertFalse(car01.namedEffects || car01.pause)
        assertFalse(LedFamily.LEDDMX_01.capabilities.customEffects)
        val sun = LedFamily.LEDSUN.capabilities.toMap()
        // LEDSUN's map has twelve entries, and its color entry is false, matching its null color
        // frame above. The LEDBLE check below shows that toMap keeps a fixed key order starting
        // with color and musicBar.
        assertEquals(12, sun.size)
        assertFalse(sun.getValue("color"))
        assertEquals(listOf("color", "musicBar"), LedFamily.LEDBLE.capabilities.toMap().keys.take(2))
    }
}
