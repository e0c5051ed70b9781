/*
 * Percent-encodes and decodes text as UTF-8 bytes. Both encoders share one routine and differ only
 * in which punctuation passes through unescaped and whether a space becomes '+'. Decoding turns
 * '+' into a space and gathers each run of %XX escapes into bytes before decoding them together,
 * so a character spanning several escapes is rebuilt whole.
 */
package br.com.albeto.common

object UrlText {
    fun encodeForm(text: String): String = encode(text, unreserved = ".-*_", spaceAsPlus = true)
    fun encodeComponent(text: String): String = encode(text, unreserved = "_-!.~'()*", spaceAsPlus = false)

    fun decodeForm(text: String): String {
        // Input with no '+' or '%' is returned unchanged.
        if (text.none { it == '+' || it == '%' }) return text
        val out = StringBuilder(text.length)
        var i = 0
        while (i < text.length) {
            when (val c = text[i]) {
                '+' -> {
                    out.append(' ')
                    i++
                }
                '%' -> {
                    val bytes = ArrayList<Byte>()
                    while (i < text.length && text[i] == '%') {
                        // Two characters must follow '%'; a truncated escape or a non-hex digit
                        // throws IllegalArgumentException.
                        require(i + 2 < text.length) { "URL with incomplete %" }
                        val hi = hexDigit(text[i + 1])
                        val lo = hexDigit(text[i + 2])
                        bytes.add(((hi shl 4) or lo).toByte())
                        i += 3
                    }
                    out.append(bytes.toByteArray().decodeToString())
                }
                else -> {
                    out.append(c)
                    i++
                }
            }
        }
        return out.toString()
    }

    private fun encode(text: String, unreserved: String, spaceAsPlus: Boolean): String {
        val out = StringBuilder(text.length + 16)
        // Works per UTF-8 byte; bytes of non-ASCII characters are 128 or more, so they are always
        // escaped.
        for (byte in text.encodeToByteArray()) {
            val value = byte.toInt() and 0xFF
            val c = value.toChar()
            val safe = c in 'a'..'z' || c in 'A'..'Z' || c in '0'..'9' || c in unreserved
            when {
                safe && value < 128 -> out.append(c)
                // Without spaceAsPlus, a space falls through and is written as %20.
                c == ' ' && spaceAsPlus -> out.append('+')
                else -> out.append('%')
                    .append(HEX[value shr 4])
                    .append(HEX[value and 0x0F])
            }
        }
        return out.toString()
    }

    private fun hexDigit(c: Char): Int = when (c) {
        in '0'..'9' -> c - '0'
        in 'a'..'f' -> c - 'a' + 10
        in 'A'..'F' -> c - 'A' + 10
        else -> throw IllegalArgumentException("URL with invalid hex digit: '$c'")
    }

    private const val HEX = "0123456789ABCDEF"
}
