package com.albeto.bikelink.video

import com.albeto.bikelink.util.u8

/** MSB-first bit reader with H.264 Exp-Golomb decoding. Reads past the end throw, so malformed RBSP
 * can never read out of bounds. */
internal class BitReader(private val data: ByteArray) {
    private var bitPos = 0

    fun bits(count: Int): Int {
        var value = 0
        for (i in 0 until count) {
            val byteIndex = bitPos ushr 3
            if (byteIndex >= data.size) throw BitstreamException()
            // Bit 7 of each byte is read first.
            val bit = (data.u8(byteIndex) ushr (7 - (bitPos and 7))) and 1
            value = value shl 1 or bit
            bitPos++
        }
        return value
    }

    /** Unsigned Exp-Golomb. */
    fun ue(): Int {
        var leadingZeros = 0
        while (bits(1) == 0) {
            if (++leadingZeros > 30) throw BitstreamException() // the value would overflow an Int
        }
        // For the code 00111 there are two leading zeros and bits(2) = 3, so the value is 3 + 3 =
        // 6.
        return if (leadingZeros == 0) 0 else (1 shl leadingZeros) - 1 + bits(leadingZeros)
    }

    /** Signed Exp-Golomb. */
    fun se(): Int {
        val codeNum = ue()
        // Odd codes map to positive values and even codes to zero or negative: 1→1, 2→-1, 3→2.
        return if ((codeNum and 1) == 1) (codeNum + 1) / 2 else -(codeNum / 2)
    }
}
