package com.albeto.bikestore

/**
 * A canvas dimension pair ("2580x1210"). Range validation funnels through
 * [isValid] so the parse paths can't disagree with the raw-measurement gate.
 *
 * [format] is the storage format [DashMemory] writes and [parse] reads.
 */
class CanvasSize(val width: Int, val height: Int) {

    /**
     * Every instance is in range, so a stored or parsed size never needs rechecking.
     */
    init {
        require(isValid(width, height)) { "size out of range" }
    }

    fun format(): String = "${width}x$height"

    override fun equals(other: Any?): Boolean =
        other is CanvasSize && other.width == width && other.height == height

    /**
     * Example: 2580x1210 hashes to 2580 * 31 + 1210 = 81190.
     */
    override fun hashCode(): Int = width * 31 + height

    override fun toString(): String = format()

    companion object {
        /** Bounds beyond which a dimension is rejected rather than stored or trusted. */
        const val MIN: Int = 1
        const val MAX: Int = 8192

        /** Longest digit run [parse] accepts; nine digits always fit in an Int. */
        private const val MAX_DIGITS = 9

        private const val SEPARATOR = 'x'

        @JvmStatic
        fun isValid(width: Int, height: Int): Boolean =
            width in MIN..MAX && height in MIN..MAX

        /**
         * [width]x[height] as a [CanvasSize] once both are in range,
         * otherwise null — the validating constructor for raw measurements.
         */
        @JvmStatic
        fun ofOrNull(width: Int, height: Int): CanvasSize? =
            if (isValid(width, height)) CanvasSize(width, height) else null

        /**
         * The size stored in [text] (the [format] format), or null on anything
         * that isn't exactly a valid "WxH" pair. Accepts only ASCII `0-9` in
         * each dimension and bounds its length so the accumulator can't
         * overflow.
         */
        @JvmStatic
        fun parse(text: String?): CanvasSize? {
            text ?: return null
            val splitAt = text.indexOf(SEPARATOR)
            // Exactly one separator is allowed: "1234" and "12x34x5" are both rejected.
            if (splitAt < 0 || text.indexOf(SEPARATOR, splitAt + 1) >= 0) return null
            val width = parseNumber(text, 0, splitAt) ?: return null
            val height = parseNumber(text, splitAt + 1, text.length) ?: return null
            // Range is checked after parsing, so "0x10" parses its digits but still returns null.
            return ofOrNull(width, height)
        }

        private fun parseNumber(text: String, from: Int, to: Int): Int? {
            val length = to - from
            // MIN also serves as the one-digit minimum, so an empty side such as "x720" fails.
            // Nine digits cap the value at 999999999, below Int.MAX_VALUE.
            if (length < MIN || length > MAX_DIGITS) return null
            var value = 0
            for (i in from until to) {
                // Char minus Char is an Int. A sign, space or other non-digit falls outside 0..9.
                // Leading zeros pass, so "0720" reads as 720.
                val digit = text[i] - '0'
                if (digit !in 0..9) return null
                value = value * 10 + digit
            }
            return value
        }
    }
}
