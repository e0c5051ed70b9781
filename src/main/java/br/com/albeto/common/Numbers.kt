/*
 * Formats a double as fixed-point text, rounding half away from zero by scaling its absolute value
 * to an integer; NaN and infinities pass through as toString().
 */
package br.com.albeto.common

import kotlin.math.abs
import kotlin.math.floor

object Numbers {
    fun fixed(value: Double, decimals: Int): String {
        require(decimals in 0..9) { "decimals outside 0..9: $decimals" }
        if (value.isNaN() || value.isInfinite()) return value.toString()

        var factor = 1L
        for (i in 0 until decimals) factor *= 10L
        val scaled = floor(abs(value) * factor + 0.5).toLong()
        val whole = scaled / factor
        // A negative value that rounds to zero, such as -0.004 with 2 decimals, prints as 0.00
        // without a sign.
        val sign = if (value < 0 && scaled != 0L) "-" else ""
        if (decimals == 0) return sign + whole
        val fraction = (scaled % factor).toString().padStart(decimals, '0')
        return "$sign$whole.$fraction"
    }
}
