package com.albeto.bikelink.identity

/**
 * The text format for the identity state: flat `key=value` lines. The dash key is hex-encoded so no
 * byte has to be escaped. Pure string work, so the format is testable without any platform dependency.
 */
object IdentityFile {

    // Identity keys are namespaced under this prefix; unrelated keys are ignored on decode.
    private const val PREFIX = "dash."
    private const val CONFIRMED = ".confirmed"
    private const val UNCONFIRMED = ".unconfirmed"
    private const val FALLBACK = ".fallback"

    /** Parse the identity lines out of a key=value store, ignoring comments and anything unrelated. */
    fun decode(text: String): Map<String, IdentityRecord> {
        val values = HashMap<String, String>()
        for (raw in text.lineSequence()) {
            val line = raw.trim()
            // Lines starting with '#' or '!' are comments, as in Java properties files.
            if (line.isEmpty() || line[0] == '#' || line[0] == '!') continue
            val eq = line.indexOf('=')
            // A line with no '=' or with an empty key is skipped.
            if (eq <= 0) continue
            // A repeated key keeps its last value.
            values[line.substring(0, eq).trim()] = line.substring(eq + 1).trim()
        }

        val out = HashMap<String, IdentityRecord>()
        for ((key, value) in values) {
            // Only the .unconfirmed line creates a record; the other two lines just fill it in.
            if (!key.startsWith(PREFIX) || !key.endsWith(UNCONFIRMED)) continue
            val base = key.removeSuffix(UNCONFIRMED) // dash.<hex>
            // An odd-length or non-lowercase-hex name drops the record silently.
            val dashKey = dashKeyOf(base.removePrefix(PREFIX)) ?: continue
            // Missing flags read as false; a non-numeric or negative count reads as 0.
            out[dashKey] = IdentityRecord(
                primaryConfirmed = values[base + CONFIRMED] == "true",
                unconfirmedInRow = value.toIntOrNull()?.coerceAtLeast(0) ?: 0,
                useFallback = values[base + FALLBACK] == "true",
            )
        }
        return out
    }

    /** Render [records] as the key=value text to write. */
    fun encode(records: Map<String, IdentityRecord>): String = buildString {
        // Sorted keys keep the output stable for identical records.
        for (dashKey in records.keys.sorted()) {
            val r = records.getValue(dashKey)
            val base = PREFIX + hexOf(dashKey)
            append(base).append(CONFIRMED).append('=').append(r.primaryConfirmed).append('\n')
            append(base).append(UNCONFIRMED).append('=').append(r.unconfirmedInRow).append('\n')
            append(base).append(FALLBACK).append('=').append(r.useFallback).append('\n')
        }
    }

    private const val HEX = "0123456789abcdef"

    private fun hexOf(dashKey: String): String {
        val bytes = dashKey.encodeToByteArray() // UTF-8 encode
        val sb = StringBuilder(bytes.size * 2)
        for (b in bytes) {
            // Masking undoes sign extension: byte -1 becomes 255 and is written "ff", so "ab"
            // encodes to "6162".
            val v = b.toInt() and 0xff
            sb.append(HEX[v shr 4]).append(HEX[v and 0x0f])
        }
        return sb.toString()
    }

    private fun dashKeyOf(hex: String): String? {
        if (hex.length % 2 != 0) return null
        val bytes = ByteArray(hex.length / 2)
        for (i in bytes.indices) {
            val hi = HEX.indexOf(hex[i * 2])
            val lo = HEX.indexOf(hex[i * 2 + 1])
            if (hi < 0 || lo < 0) return null
            bytes[i] = ((hi shl 4) or lo).toByte()
        }
        return bytes.decodeToString()
    }
}
