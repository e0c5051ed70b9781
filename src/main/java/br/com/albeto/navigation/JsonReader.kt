/*
 * Parses the text by recursive descent over one shared cursor, pos. readRoot calls readValue,
 * which skips whitespace and picks a reader by the next character: object, array, string, literal
 * or number. Objects and arrays call readValue again for each member. Every reader starts with pos
 * on its first character and leaves pos just past its value. Each error goes through require or
 * fail.
 */
package br.com.albeto.navigation

/**
 * A small strict JSON reader for one document held in memory (Photon answers). Objects become
 * [Map]s in document order, arrays [List]s, and every number a [Double], so callers cast once
 * (`as? Double`) whatever the number looks like. Any malformed input, trailing text included,
 * throws [IllegalArgumentException], which callers treat as "no answer".
 */
class JsonReader(private val text: String) {
    private var pos = 0

    /** The whole document: Map, List, String, Double, Boolean or null. */
    fun readRoot(): Any? {
        val value = readValue()
        skipSpace()
        // Example: "1 2" reads 1, skips the space, stops with pos at 2 of 3, and throws.
        require(pos == text.length) { "trailing text at $pos" }
        return value
    }

    private fun readValue(): Any? {
        skipSpace()
        require(pos < text.length) { "unexpected end" }
        return when (val c = text[pos]) {
            '{' -> readObject()
            '[' -> readArray()
            '"' -> readString()
            't' -> literal("true", true)
            'f' -> literal("false", false)
            'n' -> literal("null", null)
            else -> if (c == '-' || c in '0'..'9') readNumber() else fail("unexpected '$c'")
        }
    }

    private fun readObject(): Map<String, Any?> {
        val out = LinkedHashMap<String, Any?>()
        pos++ // '{'
        skipSpace()
        // An empty object must be checked before the loop, because the loop demands a key; "{}"
        // returns here.
        if (peek() == '}') { pos++; return out }
        while (true) {
            skipSpace()
            // peek gives null at the end of the text, so a cut-off object fails with this message
            // instead of an index exception.
            require(peek() == '"') { "expected a key at $pos" }
            val key = readString()
            skipSpace()
            expect(':')
            // With a duplicate key, the later value replaces the earlier one, and the key keeps
            // its first position.
            out[key] = readValue()
            skipSpace()
            if (peek() == ',') { pos++; continue }
            expect('}')
            return out
        }
    }

    private fun readArray(): List<Any?> {
        val out = ArrayList<Any?>()
        pos++ // '['
        skipSpace()
        // "[1,]" still fails, because readValue meets ']' after the comma and rejects it.
        if (peek() == ']') { pos++; return out }
        while (true) {
            out.add(readValue())
            skipSpace()
            if (peek() == ',') { pos++; continue }
            expect(']')
            return out
        }
    }

    private fun readString(): String {
        val sb = StringBuilder()
        pos++ // opening quote
        while (true) {
            require(pos < text.length) { "unterminated string" }
            val c = text[pos++]
            when {
                c == '"' -> return sb.toString()
                c == '\\' -> {
                    require(pos < text.length) { "unterminated escape" }
                    when (val e = text[pos++]) {
                        '"', '\\', '/' -> sb.append(e)
                        'b' -> sb.append('\b')
                        'f' -> sb.append('\u000C')
                        'n' -> sb.append('\n')
                        'r' -> sb.append('\r')
                        't' -> sb.append('\t')
                        'u' -> {
                            require(pos + 4 <= text.length) { "short \\u escape" }
                            val code = text.substring(pos, pos + 4).toIntOrNull(16)
                                ?: fail("bad \\u escape at $pos")
                            sb.append(code.toChar())
                            pos += 4
                        }
                        else -> fail("bad escape '\\$e'")
                    }
                }
                // A raw control character, such as a literal newline inside quotes, is rejected;
                // only its escaped form is accepted.
                c < ' ' -> fail("control character in string")
                else -> sb.append(c)
            }
        }
    }

    /** JSON number grammar, read as a Double: "21" is 21.0. */
    private fun readNumber(): Double {
        // matchAt only anchors the match at pos, so "[01]" reads 0 and then fails at expect(']')
        // on the '1'.
        val m = NUMBER.matchAt(text, pos) ?: fail("bad number at $pos")
        pos = m.range.last + 1
        return m.value.toDouble()
    }

    private fun literal(word: String, value: Any?): Any? {
        // Only the word itself is checked, so "truex" reads true and fails later on the 'x'.
        require(text.startsWith(word, pos)) { "unexpected word at $pos" }
        pos += word.length
        return value
    }

    private fun expect(c: Char) {
        require(peek() == c) { "expected '$c' at $pos" }
        pos++
    }

    private fun peek(): Char? = text.getOrNull(pos)

    private fun skipSpace() {
        while (pos < text.length && text[pos] in " \t\r\n") pos++
    }

    /**
     * The Nothing return type lets fail stand after ?: in expressions that must produce a value.
     */
    private fun fail(message: String): Nothing = throw IllegalArgumentException(message)

    private companion object {
        val NUMBER = Regex("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?")
    }
}
