/*
 * Builds an edited copy of source from replacements given in ascending, non-overlapping order.
 * Untouched text is copied lazily, and source itself is returned when nothing changed.
 */
package br.com.albeto.projection.logredaction

internal class Rewriter(private val source: String) {
    private var out: StringBuilder? = null
    private var copied = 0

    fun replace(start: Int, end: Int, replacement: String) {
        // A replacement equal to the text it covers is skipped, so no buffer is allocated for it.
        if (
            replacement.length == end - start &&
            source.regionMatches(start, replacement, 0, replacement.length)
        ) {
            return
        }
        val result =
            out ?: StringBuilder(source.length + 16).also { out = it }
        result.append(source, copied, start)
        result.append(replacement)
        copied = end
    }

    fun result(): String {
        val result = out ?: return source
        result.append(source, copied, source.length)
        return result.toString()
    }
}
