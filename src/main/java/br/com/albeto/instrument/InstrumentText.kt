package br.com.albeto.instrument

import br.com.albeto.turnbyturn.render.BitmapFont

/**
 * Text measurement for the instrument font, plus the degree sign, which this layer keeps as
 * its own glyph instead of passing it through [BitmapFont].
 */
internal object InstrumentText {

    /** The degree sign, kept as-is by [glyphs]. */
    const val DEGREE = '°'

    /** Lit pixels of the `°` glyph as (x, y) pairs in a 4×4 cell. */
    internal val DEGREE_PIXELS = listOf(
        1 to 0, 2 to 0,
        0 to 1, 3 to 1,
        0 to 2, 3 to 2,
        1 to 3, 2 to 3,
    )

    /** Reduces [text] to the glyphs this layer draws: `°` stays as it is, every other
     *  character goes through [BitmapFont.normalize]. */
    fun glyphs(text: String): String = buildString(text.length) {
        for (ch in text) when {
            ch == DEGREE -> append(ch)
            else -> append(BitmapFont.normalize(ch.toString()))
        }
    }

    /** Pixel width of [text]: each glyph advances 6 px, minus the trailing column. */
    fun width(text: String, scale: Int): Int {
        // Counts glyphs after normalization, so the width follows what is drawn, not text.length.
        // Three glyphs at scale 2 give (18 − 1) × 2 = 34 px; empty text gives 0, not −scale.
        val glyphs = glyphs(text).length
        return if (glyphs == 0) 0 else (glyphs * 6 - 1) * scale
    }

    /**
     * Steps down from [maxScale] to the largest scale whose extent fits [maxWidth] px and whose
     * capital height fits [maxCapHeight] px; stops at [minScale] when even that overflows.
     */
    fun fitScale(text: String, maxWidth: Int, maxCapHeight: Int, minScale: Int, maxScale: Int): Int {
        var scale = maxScale
        // minScale is checked first, so the result never drops below it, and a maxScale at or
        // under minScale comes back unchanged.
        while (scale > minScale && (width(text, scale) > maxWidth || capHeight(scale) > maxCapHeight)) {
            scale--
        }
        return scale
    }

    /** Capital height of the font at [scale]: 7 px per scale step. */
    fun capHeight(scale: Int): Int = scale * 7

}
