package com.albeto.bikelink.control

import com.albeto.bikelink.util.i32Le

/**
 * Decodes [ControlFraming] across arbitrary chunk boundaries, holding a partial message until it
 * completes. A header announcing more than [maxPayload] bytes throws [FramingException] before any
 * body is buffered, so a corrupt header never allocates a huge array.
 */
class ControlFrameDecoder(private val maxPayload: Int) {
    private val header = ByteArray(ControlFraming.HEADER_SIZE)
    private var headerFill = 0
    private var body: ByteArray? = null
    private var bodyFill = 0
    private var type = 0

    @Throws(FramingException::class)
    fun feed(data: ByteArray, offset: Int, length: Int, sink: (ControlMessage) -> Unit) {
        var i = offset
        val end = offset + length
        while (i < end) {
            val current = body
            if (current == null) {
                val want = minOf(end - i, ControlFraming.HEADER_SIZE - headerFill)
                data.copyInto(header, headerFill, i, i + want)
                headerFill += want
                i += want
                if (headerFill < ControlFraming.HEADER_SIZE) continue
                headerFill = 0
                type = header.i32Le(0)
                val size = header.i32Le(4)
                if (size < 0 || size > maxPayload) {
                    throw FramingException(FramingError.OVERSIZED,
                        "control payload of $size bytes (limit $maxPayload)")
                }
                if (size == 0) sink(ControlMessage(type)) else {
                    body = ByteArray(size)
                    bodyFill = 0
                }
            } else {
                val want = minOf(end - i, current.size - bodyFill)
                data.copyInto(current, bodyFill, i, i + want)
                bodyFill += want
                i += want
                if (bodyFill == current.size) {
                    body = null
                    sink(ControlMessage(type, current))
                }
            }
        }
    }
}
