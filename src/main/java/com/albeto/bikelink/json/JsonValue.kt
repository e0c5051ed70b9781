package com.albeto.bikelink.json

/**
 * A parsed JSON token. Numbers keep their source text ([Num.text]) so a reader decides whether a
 * value is whole or fractional, and a transmitted `"true"` stays a [Str], never a [Bool].
 * Pure Kotlin, so the control messages parse the same on every target.
 */
sealed class JsonValue {
    /** Members keep their wire order; a repeated key keeps its last value. */
    data class Obj(val members: Map<String, JsonValue>) : JsonValue() {
        operator fun get(name: String): JsonValue? = members[name]
    }

    data class Arr(val items: List<JsonValue>) : JsonValue()
    data class Str(val value: String) : JsonValue()
    data class Num(val text: String) : JsonValue()
    data class Bool(val value: Boolean) : JsonValue()
    data object Null : JsonValue()

    /** Compact JSON text of this value; [parse] reads it back to an equal value. */
    fun encode(): String = StringBuilder().also { write(it) }.toString()

    private fun write(sb: StringBuilder) {
        when (this) {
            is Obj -> {
                sb.append('{')
                members.entries.forEachIndexed { i, (k, v) ->
                    if (i > 0) sb.append(',')
                    quote(k, sb)
                    sb.append(':')
                    v.write(sb)
                }
                sb.append('}')
            }
            is Arr -> {
                sb.append('[')
                items.forEachIndexed { i, v ->
                    if (i > 0) sb.append(',')
                    v.write(sb)
                }
                sb.append(']')
            }
            is Str -> quote(value, sb)
            is Num -> sb.append(text)
            is Bool -> sb.append(value)
            Null -> sb.append("null")
        }
    }

    companion object {
        /** Parses one JSON document; throws [JsonException] on anything that is not JSON. */
        fun parse(text: String): JsonValue {
            val p = Parser(text)
            val value = p.value()
            p.skipSpace()
            if (p.pos != text.length) throw JsonException("trailing text at ${p.pos}")
            return value
        }

        /** An object from pairs, skipping null values, so optional fields are simply left out. */
        fun obj(vararg pairs: Pair<String, Any?>): Obj =
            Obj(pairs.filter { it.second != null }.associate { (k, v) -> k to of(v!!) })

        private fun of(v: Any): JsonValue = when (v) {
            is JsonValue -> v
            is String -> Str(v)
            is Boolean -> Bool(v)
            is Number -> Num(v.toString())
            else -> throw IllegalArgumentException("not a JSON value: ${v::class}")
        }

        private fun quote(s: String, sb: StringBuilder) {
            sb.append('"')
            for (c in s) {
                when {
                    c == '"' -> sb.append("\\\"")
                    c == '\\' -> sb.append("\\\\")
                    c == '\n' -> sb.append("\\n")
                    c < ' ' -> sb.append("\\u").append(c.code.toString(16).padStart(4, '0'))
                    else -> sb.append(c)
                }
            }
            sb.append('"')
        }
    }

    private class Parser(private val s: String) {
        var pos = 0

        fun skipSpace() {
            while (pos < s.length && s[pos] in " \t\r\n") pos++
        }

        fun value(): JsonValue {
            skipSpace()
            if (pos >= s.length) throw JsonException("unexpected end")
            return when (val c = s[pos]) {
                '{' -> obj()
                '[' -> arr()
                '"' -> Str(string())
                't' -> literal("true", Bool(true))
                'f' -> literal("false", Bool(false))
                'n' -> literal("null", Null)
                else -> if (c == '-' || c in '0'..'9') number() else throw JsonException("unexpected '$c' at $pos")
            }
        }

        private fun obj(): Obj {
            pos++ // {
            val members = LinkedHashMap<String, JsonValue>()
            skipSpace()
            if (peek() == '}') { pos++; return Obj(members) }
            while (true) {
                skipSpace()
                if (peek() != '"') throw JsonException("expected a key at $pos")
                val key = string()
                skipSpace()
                expect(':')
                members[key] = value()
                skipSpace()
                when (s.getOrNull(pos++)) {
                    ',' -> continue
                    '}' -> return Obj(members)
                    else -> throw JsonException("expected ',' or '}' at ${pos - 1}")
                }
            }
        }

        private fun arr(): Arr {
            pos++ // [
            val items = ArrayList<JsonValue>()
            skipSpace()
            if (peek() == ']') { pos++; return Arr(items) }
            while (true) {
                items += value()
                skipSpace()
                when (s.getOrNull(pos++)) {
                    ',' -> continue
                    ']' -> return Arr(items)
                    else -> throw JsonException("expected ',' or ']' at ${pos - 1}")
                }
            }
        }

        private fun string(): String {
            pos++ // opening quote
            val sb = StringBuilder()
            while (true) {
                val c = s.getOrNull(pos++) ?: throw JsonException("unterminated string")
                when (c) {
                    '"' -> return sb.toString()
                    '\\' -> {
                        when (val e = s.getOrNull(pos++)) {
                            '"', '\\', '/' -> sb.append(e)
                            'b' -> sb.append('\b')
                            'f' -> sb.append('\u000C')
                            'n' -> sb.append('\n')
                            'r' -> sb.append('\r')
                            't' -> sb.append('\t')
                            'u' -> {
                                val hex = s.substring(pos, minOf(pos + 4, s.length))
                                val code = hex.takeIf { it.length == 4 }?.toIntOrNull(16)
                                    ?: throw JsonException("bad \\u escape at $pos")
                                sb.append(code.toChar())
                                pos += 4
                            }
                            else -> throw JsonException("bad escape at ${pos - 1}")
                        }
                    }
                    else -> sb.append(c)
                }
            }
        }

        private fun number(): Num {
            val start = pos
            while (pos < s.length && (s[pos] in "+-.eE" || s[pos] in '0'..'9')) pos++
            val text = s.substring(start, pos)
            // The text is kept as sent; it only has to be a number at all.
            text.toDoubleOrNull() ?: throw JsonException("bad number '$text'")
            return Num(text)
        }

        private fun literal(word: String, value: JsonValue): JsonValue {
            if (!s.startsWith(word, pos)) throw JsonException("unexpected text at $pos")
            pos += word.length
            return value
        }

        private fun peek(): Char? = s.getOrNull(pos)

        private fun expect(c: Char) {
            if (s.getOrNull(pos) != c) throw JsonException("expected '$c' at $pos")
            pos++
        }
    }
}

/** Text that is not JSON. */
class JsonException(message: String) : Exception(message)
