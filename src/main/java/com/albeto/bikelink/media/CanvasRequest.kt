package com.albeto.bikelink.media

import com.albeto.bikelink.util.i32Le
import com.albeto.bikelink.util.u16Le
import com.albeto.bikelink.util.u8

/**
 * CANVAS request (type 16). Width, height, frame rate, encoder id and the
 * extended flag are read; the rest of the body is ignored.
 */
data class CanvasRequest(
    val width: Int,
    val height: Int,
    val frameRate: Int,
    val encoderId: Int,
    val extendedFlag: Int,
) {
    /** Reply with the encoder defaulted to H.264 and the size floored to multiples of 16. */
    fun reply(): CanvasReply =
        CanvasReply(
            encoderId = if (encoderId == 0) CanvasReply.ENCODER_H264 else encoderId,
            streamWidth = width - width % 16,
            streamHeight = height - height % 16,
            extendedFlag = extendedFlag,
        )

    companion object {
        // The flag is read only when the body has at least 30 bytes.
        private const val FLAG_OFFSET = 29

        // Needs 4 bytes for width and height; later fields are optional and default to 0 when the
        // body is too short.
        fun parse(body: ByteArray): CanvasRequest? {
            if (body.size < 4) return null
            val width = u16Le(body, 0)
            val height = u16Le(body, 2)
            // 16x16 is the smallest case we'll serve. Reject anything the
            // flooring in reply() would turn into zero.
            if (width == 0 || height == 0 || width < 16 || height < 16) return null
            // encoderId 0 becomes H.264 in reply(), which floors 1000x600 to 992x592.
            return CanvasRequest(
                width = width,
                height = height,
                frameRate = if (body.size >= 8) i32Le(body, 4) else 0,
                encoderId = if (body.size >= 12) i32Le(body, 8) else 0,
                extendedFlag = if (body.size > FLAG_OFFSET) u8(body, FLAG_OFFSET) else 0,
            )
        }
    }
}
