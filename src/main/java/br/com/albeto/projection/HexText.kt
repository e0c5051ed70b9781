/*
 * Converts a byte array to lowercase hexadecimal text, two characters per byte.
 */
package br.com.albeto.projection

fun hexText(bytes: ByteArray): String {
    val digits = "0123456789abcdef"
    return buildString(bytes.size * 2) {
        bytes.forEach {
            // Masking makes signed bytes 0..255, so -1 becomes 255, written as "ff".
            val value = it.toInt() and 0xff
            append(digits[value shr 4])
            append(digits[value and 0x0f])
        }
    }
}
