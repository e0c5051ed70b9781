package com.albeto.bikelink.util

// Fixed-width little-endian readers/writers.

/** Read the unsigned byte at `offset`, as an Int in 0..255. */
fun ByteArray.u8(offset: Int): Int = this[offset].toInt() and 0xFF

/** Read an unsigned 16-bit little-endian integer at `offset`. */
fun ByteArray.u16Le(offset: Int): Int = u8(offset) or (u8(offset + 1) shl 8)

/** Read a signed 16-bit little-endian integer at `offset`. */
fun ByteArray.i16Le(offset: Int): Int = u16Le(offset).toShort().toInt()

/** Read a signed 32-bit little-endian integer at `offset`. */
fun ByteArray.i32Le(offset: Int): Int =
    u8(offset) or (u8(offset + 1) shl 8) or
        (u8(offset + 2) shl 16) or (u8(offset + 3) shl 24)

/** Read an unsigned 32-bit little-endian integer at `offset`, as a Long. */
fun ByteArray.u32Le(offset: Int): Long = i32Le(offset).toLong() and 0xFFFFFFFFL

/** Write `value` as an unsigned 16-bit little-endian integer at `offset`. */
fun ByteArray.putU16Le(offset: Int, value: Int) {
    // Only the low 16 bits of value are stored; higher bits are dropped without error.
    this[offset] = value.toByte()
    this[offset + 1] = (value ushr 8).toByte()
}

/** Write `value` as a signed 32-bit little-endian integer at `offset`. */
fun ByteArray.putI32Le(offset: Int, value: Int) {
    // The lowest byte goes first, so 0x01020304 is stored as 04 03 02 01.
    this[offset] = value.toByte()
    this[offset + 1] = (value ushr 8).toByte()
    this[offset + 2] = (value ushr 16).toByte()
    this[offset + 3] = (value ushr 24).toByte()
}

// The media files call these in argument form (`u16Le(arr, off)`); they are the same readers
// under another JVM name, as both forms compile to the same signature.
@JvmName("u8Of") fun u8(data: ByteArray, offset: Int): Int = data.u8(offset)
@JvmName("u16LeOf") fun u16Le(data: ByteArray, offset: Int): Int = data.u16Le(offset)
@JvmName("i16LeOf") fun i16Le(data: ByteArray, offset: Int): Int = data.i16Le(offset)
@JvmName("i32LeOf") fun i32Le(data: ByteArray, offset: Int): Int = data.i32Le(offset)
@JvmName("u32LeOf") fun u32Le(data: ByteArray, offset: Int): Long = data.u32Le(offset)
@JvmName("putU16LeOf") fun putU16Le(data: ByteArray, offset: Int, value: Int) = data.putU16Le(offset, value)
@JvmName("putI32LeOf") fun putI32Le(data: ByteArray, offset: Int, value: Int) = data.putI32Le(offset, value)

/** The lowercase-hex rendering of the bytes, one space between bytes. */
fun ByteArray.toHex(): String {
    // Two digits and one separator per byte; this is one character more than needed, because the
    // first byte has no separator.
    val sb = StringBuilder(size * 3)
    for (i in indices) {
        if (i > 0) sb.append(' ')
        val b = u8(i)
        sb.append(HEX_DIGITS[b ushr 4]).append(HEX_DIGITS[b and 0xF])
    }
    return sb.toString()
}

/** The inverse of [toHex], tolerating whitespace between byte pairs ("7e 00 ff" and "7e00ff" both parse). */
fun hexToBytes(text: String): ByteArray {
    // Whitespace is removed everywhere, even inside a pair, so "7 e" parses like "7e".
    val clean = text.filterNot { it.isWhitespace() }
    require(clean.length % 2 == 0) { "odd number of hex digits" }
    return ByteArray(clean.length / 2) { i ->
        val hi = HEX_DIGITS.indexOf(clean[i * 2].lowercaseChar())
        val lo = HEX_DIGITS.indexOf(clean[i * 2 + 1].lowercaseChar())
        // Bad input throws IllegalArgumentException, unlike Base64.decode, which returns null.
        require(hi >= 0 && lo >= 0) { "not a hex digit" }
        ((hi shl 4) or lo).toByte()
    }
}

private const val HEX_DIGITS = "0123456789abcdef"
