package br.com.albeto.turnbyturn.h264

import br.com.albeto.turnbyturn.render.TurnFrameRenderer
import br.com.albeto.turnbyturn.render.TurnScreen
import br.com.albeto.turnbyturn.route.ManeuverType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The Annex-B stream checked by its structure (Debian's ffmpeg decodes it too, but CI may lack it). */
class PcmH264EncoderTest {

    /** NAL units after each 00 00 00 01 start code, header byte first. */
    private fun units(stream: ByteArray): List<ByteArray> {
        val starts = (0..stream.size - 4).filter {
            stream[it] == 0.toByte() && stream[it + 1] == 0.toByte() && stream[it + 2] == 0.toByte() && stream[it + 3] == 1.toByte()
        }
        assertEquals("stream starts with a start code", 0, starts.first())
        return starts.mapIndexed { i, s -> stream.copyOfRange(s + 4, starts.getOrElse(i + 1) { stream.size }) }
    }

    private class Bits(val b: ByteArray) {
        var pos = 0
        fun u(n: Int) = (0 until n).fold(0) { acc, _ -> (acc shl 1) or ((b[pos / 8].toInt() shr (7 - pos++ % 8)) and 1) }
        fun ue(): Int { var z = 0; while (u(1) == 0) z++; return (1 shl z) - 1 + u(z) }
    }

    @Test
    fun turnCardsEncodeToIdrThenSkipDeltas() {
        val renderer = TurnFrameRenderer()
        val near = renderer.render(TurnScreen(ManeuverType.RIGHT, "300 m", "Rua Augusta", 90.0, null))
        val nearer = renderer.render(TurnScreen(ManeuverType.RIGHT, "250 m", "Rua Augusta", 90.0, null))
        val encoder = PcmH264Encoder(near.width, near.height)

        val idr = units(encoder.encodeIdr(near))
        assertEquals(listOf(0x67, 0x68, 0x65), idr.map { it[0].toInt() and 0xFF }) // SPS, PPS, IDR slice
        for (unit in idr) for (i in 1 until unit.size - 2) {
            // Emulation prevention: no start-code prefix inside a unit.
            assertTrue(unit[i] != 0.toByte() || unit[i + 1] != 0.toByte() || (unit[i + 2].toInt() and 0xFF) > 3)
        }
        val sps = Bits(idr[0].copyOfRange(1, idr[0].size))
        assertEquals(66, sps.u(8)) // Baseline
        sps.u(16); sps.ue(); sps.ue()
        assertEquals(2, sps.ue()) // pic_order_cnt_type
        assertEquals(1, sps.ue()) // one reference frame
        sps.u(1)
        assertEquals(listOf(49, 24), listOf(sps.ue(), sps.ue())) // 800 × 400 coded, cropped to 386
        assertEquals(1, sps.u(1)) // frame_mbs_only
        sps.u(1)
        assertEquals(1, sps.u(1)) // cropping on
        assertEquals(listOf(0, 0, 0, 7), List(4) { sps.ue() })
        // Every macroblock carries its 384 raw samples.
        assertTrue(idr[2].size > 50 * 25 * 384)

        val delta = units(encoder.encodeDelta(nearer))
        assertEquals(listOf(0x41), delta.map { it[0].toInt() and 0xFF }) // one P slice
        assertTrue(encoder.lastChangedMbs in 1..60)
        assertEquals(encoder.lastChangedMbs * 384.0, delta[0].size.toDouble(), 600.0)

        val repeat = units(encoder.encodeRepeat())
        assertEquals(0, encoder.lastChangedMbs)
        assertTrue(repeat.single().size < 16)
    }
}
