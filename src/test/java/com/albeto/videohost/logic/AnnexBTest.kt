/*
 * Checks the Annex B helpers on one byte run that mixes 3- and 4-byte start codes.
 */
package com.albeto.videohost.logic

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class AnnexBTest {
    @Test
    fun scansUnitsBetweenThreeAndFourByteStartCodes() {
        // Leading junk, a 4-byte code, an SPS, a 3-byte code, a PPS, two adjacent codes, an IDR.
        val data = byteArrayOf(9, 0, 0, 0, 1, 0x67, 5, 0, 0, 1, 0x68, 0, 0, 1, 0, 0, 0, 1, 0x65, 6, 7)
        val ranges = mutableListOf<Pair<Int, Int>>()
        AnnexB.forEachNal(data) { start, end -> ranges += start to end }
        // Ranges are half-open and exclude the start codes: the first begins at 5, after 0 0 0 1,
        // and ends at 7, where 0 0 1 starts. The empty unit between the adjacent codes is not
        // reported.
        assertEquals(listOf(5 to 7, 10 to 11, 18 to 21), ranges)
        assertEquals(listOf(7, 8, 5), ranges.map { AnnexB.nalType(data[it.first]) })
        assertTrue(AnnexB.isKeyFrame(data))
        // A 0x65 byte that does not directly follow a start code does not make a key frame.
        assertFalse(AnnexB.isKeyFrame(byteArrayOf(0, 0, 1, 0x41, 0x65)))
        assertFalse(AnnexB.startsWithStartCode(data))
        assertTrue(AnnexB.startsWithStartCode(byteArrayOf(0, 0, 1, 0x41)))
        assertArrayEquals(byteArrayOf(0, 0, 0, 1, 0x67), AnnexB.withStartCode(byteArrayOf(0x67)))
    }
}
