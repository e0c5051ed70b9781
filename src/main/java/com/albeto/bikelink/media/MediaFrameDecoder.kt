package com.albeto.bikelink.media

import com.albeto.bikelink.control.FramingError
import com.albeto.bikelink.control.FramingException
import com.albeto.bikelink.util.i16Le
import com.albeto.bikelink.util.i32Le
import com.albeto.bikelink.util.u16Le

/**
 * Decodes the media framing across arbitrary chunk boundaries. Bytes of a
 * partial message are held until it completes; bytes for the next message are
 * never consumed early.
 */
class MediaFrameDecoder {
    /**
     * Reused for every header; headerFill counts the bytes collected so far.
     */
    private val header = ByteArray(MediaFraming.HEADER_SIZE)
    private var headerFill = 0

    /**
     * Non-null only between a complete header and the end of its body, sized 1 to 65535.
     */
    private var body: ByteArray? = null
    private var bodyFill = 0

    /**
     * Kept from the header until its body completes.
     */
    private var type = 0
    private var token = 0

    /** True while a message is partially received. At end-of-stream this is truncation. */
    val isMidMessage: Boolean get() = headerFill > 0 || body != null

    /**
     * May call sink zero or several times per call, always in stream order.
     */
    fun feed(data: ByteArray, offset: Int = 0, length: Int = data.size - offset, sink: (MediaMessage) -> Unit) {
        var i = offset
        val end = offset + length
        while (i < end) {
            val current = body
            if (current == null) {
                // Still reading the next header. Never consume past it.
                val want = minOf(end - i, MediaFraming.HEADER_SIZE - headerFill)
                data.copyInto(header, headerFill, i, i + want)
                headerFill += want
                i += want
                if (headerFill == MediaFraming.HEADER_SIZE) {
                    // Reset before sink runs so a zero-size message leaves the decoder at a
                    // boundary.
                    headerFill = 0
                    type = i16Le(header, 0)
                    token = i32Le(header, 4)
                    val size = u16Le(header, 2)
                    if (size == 0) {
                        sink(MediaMessage(type, token = token))
                    } else {
                        // A new array per body, since the finished one is handed to the sink and
                        // never reused.
                        body = ByteArray(size)
                        bodyFill = 0
                    }
                }
            } else {
                // Copy up to the end of this body, never past it.
                val want = minOf(end - i, current.size - bodyFill)
                data.copyInto(current, bodyFill, i, i + want)
                bodyFill += want
                i += want
                if (bodyFill == current.size) {
                    // Cleared before sink so a throwing sink still leaves the decoder at a message
                    // boundary.
                    body = null
                    sink(MediaMessage(type, current, token))
                }
            }
        }
    }

    /** Call at end-of-stream. Throws if a message was cut off part way. */
    fun finish() {
        // State is not reset here; after the throw the decoder still holds the partial message.
        if (isMidMessage) {
            throw FramingException(FramingError.TRUNCATED,
                "stream ended inside a media message")
        }
    }
}
