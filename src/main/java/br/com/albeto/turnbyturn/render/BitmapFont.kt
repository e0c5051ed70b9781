package br.com.albeto.turnbyturn.render

import java.text.Normalizer

/**
 * The dash's 5×7 capital font: each glyph is 5 columns by 7 rows, drawn on a 6-unit advance
 * (one blank column between glyphs), so its cap height is 7 × scale.
 *
 * Text is shown in capitals. The Portuguese accents are kept: their marks sit in the two rows
 * above the cap (rows -2 and -1) and the cedilla in the two below (rows 7 and 8), which is why
 * the renderers leave room above and below a line of street or status text.
 */
object BitmapFont {

    /** Rows of each glyph, top first, as hex pairs; bit 4 is the left column. */
    private val GLYPHS: Map<Char, String> = mapOf(
        ' ' to "00000000000000", '.' to "00000000000C0C", ',' to "000000000C0408",
        ':' to "000C0C000C0C00", ';' to "000C0C000C0408", '-' to "0000001F000000",
        '/' to "00010204081000", '(' to "02040808080402", ')' to "08040202020408",
        '?' to "0E110102040004", '!' to "04040404000004", '\'' to "0C040800000000",
        '"' to "0A0A0A00000000", '+' to "0004041F040400", '%' to "18190204081303",
        '&' to "0C12140815120D", '#' to "0A0A1F0A1F0A0A", '_' to "0000000000001F",
        'ª' to "0E010F110F001F", 'º' to "0E1111110E001F",
        '0' to "0E11131519110E", '1' to "040C040404040E", '2' to "0E11010204081F",
        '3' to "1F02040201110E", '4' to "02060A121F0202", '5' to "1F101E0101110E",
        '6' to "0608101E11110E", '7' to "1F010204080808", '8' to "0E11110E11110E",
        '9' to "0E11110F01020C",
        'A' to "0E1111111F1111", 'B' to "1E11111E11111E", 'C' to "0E11101010110E",
        'D' to "1C12111111121C", 'E' to "1F10101E10101F", 'F' to "1F10101E101010",
        'G' to "0E11101711110F", 'H' to "1111111F111111", 'I' to "0E04040404040E",
        'J' to "0702020202120C", 'K' to "11121418141211", 'L' to "1010101010101F",
        'M' to "111B1515111111", 'N' to "11111915131111", 'O' to "0E11111111110E",
        'P' to "1E11111E101010", 'Q' to "0E11111115120D", 'R' to "1E11111E141211",
        'S' to "0F10100E01011E", 'T' to "1F040404040404", 'U' to "1111111111110E",
        'V' to "11111111110A04", 'W' to "1111111515150A", 'X' to "11110A040A1111",
        'Y' to "1111110A040404", 'Z' to "1F01020408101F",
    )

    /** Marks over a base letter, rows -2 and -1 as hex pairs. */
    private val MARKS: Map<Char, String> = mapOf(
        '\u0301' to "0204", // acute
        '\u0300' to "0804", // grave
        '\u0302' to "040A", // circumflex
        '\u0303' to "0D16", // tilde
        '\u0308' to "000A", // diaeresis
    )

    /** Rows 7 and 8 of the cedilla. */
    private const val CEDILLA = "040C"

    /** Accented capitals drawn as base letter + mark: the Portuguese ones (and Ü of old spellings). */
    private val ACCENTED: Map<Char, Pair<Char, Char>> = "ÁÀÂÃÉÊÍÓÔÕÚÜÇ".associateWith { c ->
        val d = Normalizer.normalize(c.toString(), Normalizer.Form.NFD)
        d[0] to d[1]
    }

    private fun rows(hex: String): IntArray = IntArray(hex.length / 2) { hex.substring(it * 2, it * 2 + 2).toInt(16) }

    private val ROWS: Map<Char, IntArray> = GLYPHS.mapValues { rows(it.value) }

    /**
     * The text as this font draws it: capitals, the accents above kept, other accents dropped
     * (ñ → N), dashes to '-', and any other unknown character as '?'. One character may become
     * several (ß → SS), so measure the result, not the input.
     */
    fun normalize(text: String): String = buildString(text.length) {
        for (c in text.uppercase()) when {
            c in ROWS || c in ACCENTED -> append(c)
            c == '\u2014' || c == '\u2013' -> append('-')
            c == '\u2026' -> append("...")
            c.isWhitespace() -> append(' ')
            else -> {
                val base = Normalizer.normalize(c.toString(), Normalizer.Form.NFD)[0]
                append(if (base in ROWS) base else '?')
            }
        }
    }

    /** Pixel width of the normalized text: 6 units a glyph, less the last blank column. */
    fun widthOf(text: String, scale: Int): Int {
        val n = normalize(text).length
        return if (n == 0) 0 else (n * 6 - 1) * scale
    }

    /** Calls [pixel] with (column, row) of each lit unit of [ch]; rows run -2..8 (see the class note). */
    fun forEachPixel(ch: Char, pixel: (col: Int, row: Int) -> Unit) {
        val accented = ACCENTED[ch]
        val base = ROWS[accented?.first ?: ch] ?: ROWS.getValue('?')
        draw(base, 0, pixel)
        if (accented != null) {
            val mark = accented.second
            if (mark == '\u0327') draw(rows(CEDILLA), 7, pixel)
            else MARKS[mark]?.let { draw(rows(it), -2, pixel) }
        }
    }

    private fun draw(rows: IntArray, top: Int, pixel: (Int, Int) -> Unit) {
        for (r in rows.indices) for (col in 0 until 5) {
            if (rows[r] and (0x10 shr col) != 0) pixel(col, top + r)
        }
    }
}
