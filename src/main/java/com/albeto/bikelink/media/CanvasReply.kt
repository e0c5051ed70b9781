package com.albeto.bikelink.media

import com.albeto.bikelink.util.putI32Le
import com.albeto.bikelink.util.putU16Le

/**
 * CANVAS reply (type 16), 9 bytes: encoderId int32 LE, stream width and
 * height uint16 LE, extended flag as one byte.
 */
data class CanvasReply(
    val encoderId: Int,
    val streamWidth: Int,
    val streamHeight: Int,
    val extendedFlag: Int,
) {
    /**
     * The flag keeps only its low 8 bits, so 257 encodes as 1.
     */
    fun encode(): ByteArray {
        val out = ByteArray(SIZE)
        putI32Le(out, 0, encoderId)
        putU16Le(out, 4, streamWidth)
        putU16Le(out, 6, streamHeight)
        out[8] = extendedFlag.toByte()
        return out
    }

    companion object {
        const val SIZE = 9

        // Encoder id for H.264.
        const val ENCODER_H264 = 2
    }
}
