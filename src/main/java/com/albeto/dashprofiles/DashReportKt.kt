@file:JvmName("DashReportKt")

package com.albeto.dashprofiles

/**
 * This is just below Long.MAX_VALUE (about 9.22E18), so any double inside the range converts
 * without saturating.
 */
private const val LONG_RANGE_LIMIT = 9.2E18

/** The reported value as text; empty when it is neither text nor a whole number. */
internal fun ReportedValue.asText(): String = when (this) {
    is ReportedValue.Text -> value
    is ReportedValue.Whole -> value.toString()
    else -> ""
}

/** The reported value as a whole number, or null when it has none. */
internal fun ReportedValue.asWholeNumber(): Long? = when (this) {
    is ReportedValue.Whole -> value
    is ReportedValue.Fraction -> truncate(value)
    is ReportedValue.Text -> parseDecimal(value)
    else -> null
}

/**
 * toLong truncates toward zero, so 3.9 gives 3 and -3.9 gives -3. NaN fails both comparisons and
 * yields null.
 */
private fun truncate(value: Double): Long? =
    if (value > -LONG_RANGE_LIMIT && value < LONG_RANGE_LIMIT) value.toLong() else null

/** Parses an optionally negative decimal of at most 18 digits; locale-independent. */
private fun parseDecimal(text: String): Long? {
    val negative = text.startsWith('-')
    val digits = if (negative) text.substring(1) else text
    // At most 18 digits keeps the value below 10^18, which fits in a Long. Empty text and a lone
    // "-" yield null.
    if (digits.isEmpty() || digits.length > 18) return null
    var value = 0L // 18 digits always fit in a Long
    for (character in digits) {
        // A leading "+", spaces or a decimal point all yield null.
        if (character !in '0'..'9') return null
        value = value * 10 + (character - '0')
    }
    return if (negative) -value else value
}

/** The reported value as a flag; text counts when it reads "true" in any case. */
internal fun ReportedValue.asFlag(): Boolean = when (this) {
    is ReportedValue.Flag -> value
    is ReportedValue.Text -> value.equals("true", ignoreCase = true)
    else -> false
}
