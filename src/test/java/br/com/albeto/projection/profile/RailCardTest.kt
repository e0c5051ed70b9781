package br.com.albeto.projection.profile

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The rail card's geometry: the strip's rect, the block layout around the toast, the pair letters. */
class RailCardTest {

    private fun RailBlockRect.row() = listOf(slice.top, slice.bottom, content.top, content.bottom, if (separatorAbove) 1 else 0)

    @Test
    fun railFitsOnlyBesideAColumn() {
        // 80 dp at 320 dpi is 160 px; it must stay under half the width and needs a dash column.
        assertEquals(PxRect(0, 0, 160, 480), RailCard.rect(800, 480, 320))
        assertNull(RailCard.rect(320, 200, 320))
        assertNull(RailCard.rect(480, 800, 160))
    }

    @Test
    fun statusOnTopThenBlocksAboveAndBelowTheToast() {
        // At 160 px: status 129 px high (+6 px margins), value 90, lines 103; toast band 301..368.
        val rows = RailCard.layout(160, 480, listOf(RailBlockStyle.STATUS, RailBlockStyle.VALUE, RailBlockStyle.LINES))
        assertEquals(
            listOf(listOf(0, 141, 6, 135, 0), listOf(141, 301, 176, 266, 0), listOf(368, 480, 372, 475, 0)),
            rows.map { it.row() },
        )
        assertEquals(PxRect(14, 6, 149, 135), rows[0].content) // padded 14 px left, 11 px right
    }

    @Test
    fun blocksThatCannotSkipTheToastShareTheWholeHeight() {
        // The pair (107 px) does not fit below the toast (230..300), so all three stack over it,
        // sharing the 13 spare pixels 4/4/5 with a separator above each but the first.
        val rows = RailCard.layout(160, 300, listOf(RailBlockStyle.VALUE, RailBlockStyle.VALUE, RailBlockStyle.PAIR))
        assertEquals(
            listOf(listOf(0, 94, 2, 92, 0), listOf(94, 188, 96, 186, 1), listOf(188, 300, 190, 297, 1)),
            rows.map { it.row() },
        )
        assertEquals(emptyList<RailBlockRect>(), RailCard.layout(160, 0, listOf(RailBlockStyle.VALUE)))
    }

    @Test
    fun maxLeanPairCarriesItsSideLetters() {
        val pair = RailCard.maxLean(38, 0)
        assertEquals(listOf("E", "38°", "D", RailCard.UNKNOWN), listOf(pair.firstLetter, pair.main, pair.secondLetter, pair.unit))
        assertEquals(RailBlockStyle.PAIR, pair.style)
    }
}
