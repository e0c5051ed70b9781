package br.com.albeto.log

import br.com.albeto.projection.logredaction.redactLogLine

/**
 * Pure rules for the persistent dash log: naming, rotation threshold, line format, the
 * dropped-lines marker and redaction of a copied block.
 */
object LogFileRules {
    const val FILE = "dash.log"
    const val ROTATED = "dash.log.1"

    /** Rotate when the current file exceeds this size (~2 MB). */
    const val MAX_BYTES = 2_000_000L

    /** Descriptive name offered for a share/export. */
    const val SHARED_NAME = "sk-rider-painel.log"

    /** `<hora> <linha já redigida>\n` */
    fun line(
        stamp: String,
        safeText: String,
    ): String = "$stamp $safeText\n"

    /** Marker written when the log queue drops lines. */
    fun droppedLine(
        stamp: String,
        lost: Int,
    ): String = line(stamp, "[LOG] $lost lines dropped (log queue full)")

    /**
     * Strictly greater, so a file of exactly maxBytes is kept and rotation starts only once it
     * grows past that.
     */
    fun needsRotation(
        sizeBytes: Long,
        maxBytes: Long,
    ): Boolean = sizeBytes > maxBytes

    /** `HH:MM:SS.mmm` from time-of-day components. */
    fun timeOfDay(
        hour: Int,
        minute: Int,
        second: Int,
        millis: Int,
    ): String = "${two(hour)}:${two(minute)}:${two(second)}.${millis.toString().padStart(3, '0')}"

    /** Redacts one persisted/imported log line through the projection boundary. */
    fun redact(line: String): String = redactLogLine(line)

    /**
     * Redacts a whole copied block line-by-line; `\r\n`, `\r` and `\n` all end a line and
     * every output line ends with `\n`.
     */
    fun redactedCopy(text: String): String {
        // Empty input gives empty output, never a lone newline.
        if (text.isEmpty()) return ""
        val out = StringBuilder(text.length + 16)
        var lineStart = 0
        var index = 0
        while (index < text.length) {
            val ch = text[index]
            if (ch == '\n' || ch == '\r') {
                out.append(redact(text.substring(lineStart, index))).append('\n')
                // A \r\n pair is one line end; skipping its \n here avoids writing an extra empty
                // line.
                if (ch == '\r' && index + 1 < text.length && text[index + 1] == '\n') index++
                lineStart = index + 1
            }
            index++
        }
        // A trailing line with no terminator is still redacted and gets a \n. Text that ends in a
        // terminator adds nothing here.
        if (lineStart < text.length) out.append(redact(text.substring(lineStart))).append('\n')
        return out.toString()
    }

    /**
     * Pads to at least two digits, so 7 gives "07". Larger values pass through unchanged, so 123
     * stays "123".
     */
    private fun two(value: Int): String = value.toString().padStart(2, '0')
}
