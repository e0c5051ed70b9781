/*
 * Renders turn cards and reads single pixels back from the I420 frame, comparing them with
 * TurnPalette colours as Yuv triples. Probe points are fractions of the renderer's arrowBox, so
 * they follow its layout. Other tests pin down DistanceText rounding, how YuvCanvas composites a
 * layer by its coverage, and BitmapFont's normalisation and glyph rows.
 */
package br.com.albeto.turnbyturn.render

import br.com.albeto.instrument.ArgbToI420
import br.com.albeto.turnbyturn.route.ManeuverType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class TurnFrameRendererTest {
    private val palette = TurnPalette()
    private val renderer = TurnFrameRenderer()

    /**
     * The chroma planes are half size in both directions, so x and y are halved for U and V.
     */
    private fun I420Frame.yuv(x: Int, y: Int) = Yuv(yAt(x, y), uAt(x / 2, y / 2), vAt(x / 2, y / 2))

    /** Pixel of the normalized arrow box. */
    private fun I420Frame.box(nx: Double, ny: Double) = renderer.arrowBox.let {
        yuv((it.x + nx * it.w).toInt(), (it.y + ny * it.h).toInt())
    }

    @Test
    fun turnCardDrawsArrowRoadNotTakenAndTexts() {
        val frame = renderer.render(TurnScreen(ManeuverType.RIGHT, "300 m", "Rua Augusta", 90.0, null))
        assertEquals(800, frame.width)
        // Right turn: the stem sits left of centre, the straight road on is dim, the leg goes right.
        assertEquals(palette.arrow, frame.box(0.3, 0.8))
        assertEquals(palette.dim, frame.box(0.3, 0.2))
        assertEquals(palette.arrow, frame.box(0.6, 0.58))
        assertEquals(palette.background, frame.yuv(2, 2))
        // These are the rows in the text column, x from 400 to 789, that contain at least one
        // distance-coloured luma sample.
        val textYs = (0 until frame.height).filter { y -> (400 until 790).any { frame.yAt(it, y) == palette.distance.y } }
        assertTrue("distance drawn in the text column", textYs.size >= 7 * 4)

        // The roundabout's exit number is written in the ring's middle.
        val ring = renderer.render(TurnScreen(ManeuverType.ROUNDABOUT, "", "", -90.0, 3))
        // The exit digit may sit a few pixels off centre, so the test probes 41 points across the
        // middle instead of one.
        assertTrue((-20..20).any { d -> ring.box(0.5 + d / 400.0, 0.52) == palette.ringText })
        assertEquals(palette.background, renderer.render(TurnScreen(ManeuverType.ROUNDABOUT, "", "", -90.0, null)).box(0.5, 0.52))

        val plain = renderer.render(TurnScreen(null, "Calculando rota", "", null, null))
        assertEquals(palette.background, plain.box(0.3, 0.8))
    }

    @Test
    fun distanceTexts() {
        // Below 975 m, distances round to the nearest 50 m, so 44 gives 40 and 45 gives 50. From
        // 975 m they show kilometres with a comma decimal, and from 9,950 m whole kilometres.
        val cases = listOf(Double.NaN to "0 m", 44.0 to "40 m", 45.0 to "50 m", 95.0 to "100 m", 974.0 to "950 m",
            975.0 to "1 km", 1250.0 to "1,3 km", 9949.0 to "9,9 km", 9950.0 to "10 km", 123_456.0 to "123 km")
        for ((m, text) in cases) assertEquals(text, DistanceText.format(m))
    }

    @Test
    fun coverageIsCompositedByItsFraction() {
        val canvas = YuvCanvas(4, 2, Yuv(16, 128, 128))
        val layer = canvas.newLayer()
        // Columns 0-1 fully covered, column 2 half, column 3 not at all.
        layer.fill(listOf(listOf(Pt(0.0, 0.0), Pt(2.5, 0.0), Pt(2.5, 2.0), Pt(0.0, 2.0))))
        val white = Yuv.fromRgb(255, 255, 255)
        canvas.composite(layer, white)
        val frame = canvas.toI420()
        // Column 2 is half covered, a weight of 128 out of 256, so its luma is 16 + (219·128 >> 8)
        // = 125.
        assertEquals(listOf(235, 235, 16 + (219 * 128 shr 8), 16), (0 until 4).map { frame.yAt(it, 1) })
        assertEquals(Yuv(235, 128, 128), white)

        // The card's colours are the instrument converter's colours.
        val rgb = 0xFF2EC4DE.toInt()
        val argb = ArgbToI420.convert(IntArray(4) { rgb }, 2, 2)
        assertEquals(Yuv(argb.yAt(0, 0), argb.uAt(0, 0), argb.vAt(0, 0)), Yuv.fromRgb(0x2E, 0xC4, 0xDE))
    }

    @Test
    fun fontKeepsPortugueseAccentsInCapitals() {
        assertEquals("AVENIDA SÃO JOÃO - 1ª PENA?", BitmapFont.normalize("Avenida São João — 1ª peña€"))
        // Three glyphs on a 6-pixel advance with no trailing gap, at scale 2: (3·6 − 1)·2 = 34.
        assertEquals((3 * 6 - 1) * 2, BitmapFont.widthOf("açã", 2))
        assertEquals(0, BitmapFont.widthOf("", 3))
        val rows = { c: Char -> mutableSetOf<Int>().also { s -> BitmapFont.forEachPixel(c) { _, row -> s += row } } }
        assertEquals((0..6).toSet(), rows('A'))
        // Accents on capitals rise above row 0 and the cedilla reaches below row 6, so glyph rows
        // are not limited to 0..6.
        assertEquals((-2..6).toSet(), rows('Ã'))
        assertEquals((0..8).toSet(), rows('Ç'))
    }
}
