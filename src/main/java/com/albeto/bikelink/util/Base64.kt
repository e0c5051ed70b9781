/*
 * Converts bytes to padded Base64 text and back, using the standard 64-character alphabet.
 * Encoding packs each three bytes into a 24-bit group and splits it into four 6-bit indices.
 * Decoding returns null on a length that is not a multiple of four, on a character outside the
 * alphabet, or on a misplaced "=".
 */
package com.albeto.bikelink.util

/** Minimal RFC 4648 Base64. */
object Base64 {
    private const val ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"

    fun encode(data: ByteArray): String {
        // Capacity is four characters per started 3-byte group, so 4 bytes reserve (6/3)*4 = 8.
        val out = StringBuilder(((data.size + 2) / 3) * 4)
        var i = 0
        while (i + 2 < data.size) {
            val triple = (data.u8(i) shl 16) or (data.u8(i + 1) shl 8) or data.u8(i + 2)
            out.append(ALPHABET[(triple ushr 18) and 0x3F])
            out.append(ALPHABET[(triple ushr 12) and 0x3F])
            out.append(ALPHABET[(triple ushr 6) and 0x3F])
            out.append(ALPHABET[triple and 0x3F])
            i += 3
        }
        // A one-byte tail yields two characters plus "==", and a two-byte tail yields three plus
        // "=".
        when (data.size - i) {
            1 -> {
                val v = data.u8(i) shl 16
                out.append(ALPHABET[(v ushr 18) and 0x3F]).append(ALPHABET[(v ushr 12) and 0x3F])
                    .append("==")
            }
            2 -> {
                val v = (data.u8(i) shl 16) or (data.u8(i + 1) shl 8)
                out.append(ALPHABET[(v ushr 18) and 0x3F]).append(ALPHABET[(v ushr 12) and 0x3F])
                    .append(ALPHABET[(v ushr 6) and 0x3F]).append('=')
            }
        }
        return out.toString()
    }

    fun decode(text: String): ByteArray? {
        if (text.length % 4 != 0) return null
        if (text.isEmpty()) return ByteArray(0)
        val padding = when {
            text.endsWith("==") -> 2
            text.endsWith("=") -> 1
            else -> 0
        }
        // Each 4-character group gives 3 bytes minus the padding, so "QUI=" gives 3-1 = 2.
        val decodedSize = (text.length / 4) * 3 - padding
        val out = ByteArray(decodedSize)
        var written = 0
        var i = 0
        while (i < text.length) {
            var group = 0
            for (j in 0 until 4) {
                val c = text[i + j]
                val value = when {
                    // "=" decodes as zero only in the trailing padding positions; anywhere else
                    // the text is rejected.
                    c == '=' -> if (i + j >= text.length - padding) 0 else return null
                    else -> ALPHABET.indexOf(c).takeIf { it >= 0 } ?: return null
                }
                group = (group shl 6) or value
            }
            // These guards stop the padding group from writing past decodedSize.
            if (written < decodedSize) out[written++] = (group ushr 16).toByte()
            if (written < decodedSize) out[written++] = (group ushr 8).toByte()
            if (written < decodedSize) out[written++] = group.toByte()
            i += 4
        }
        return out
    }
}
