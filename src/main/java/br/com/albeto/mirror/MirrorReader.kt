/*
 * Splits bytes that arrive in chunks of any size into frames and decodes each through MirrorWire.
 * Bytes not yet consumed stay in the buffer between feed calls, so a frame split across chunks
 * completes on a later call. After a bad length or a Malformed decode, the reader stays broken and
 * returns no further messages.
 */
package br.com.albeto.mirror

/** Incremental framing reader: each frame is a type byte, a 4-byte length and the payload. */
class MirrorReader {
    // Grows for large messages and shrinks back once drained.
    private var buffer = ByteArray(INITIAL_BYTES)
    private var size = 0
    private var broken = false

    fun feed(chunk: ByteArray): List<MirrorMessage> {
        if (broken || chunk.isEmpty()) return emptyList()
        if (size + chunk.size > buffer.size) {
            // Grows to double or to the exact need, whichever is larger: 10000 buffered plus a
            // 20000-byte chunk in 16384 bytes grows to 32768.
            buffer = buffer.copyOf(maxOf(buffer.size * 2, size + chunk.size))
        }
        chunk.copyInto(buffer, size)
        size += chunk.size
        val messages = ArrayList<MirrorMessage>(2)
        var offset = 0
        while (size - offset >= 5) {
            val type = buffer[offset].toInt() and 0xff
            val length = MirrorWire.int(buffer, offset + 1)
            if (length < 0 || length > 1048576) {
                broken = true
                messages += MirrorMessage.Malformed
                break
            }
            val bodyEnd = offset + 5 + length
            // Body incomplete, so its bytes wait for the next chunk.
            if (bodyEnd > size) break
            val packet = buffer.copyOfRange(offset + 5, bodyEnd)
            val message = MirrorWire.decode(type, packet)
            messages += message
            offset = bodyEnd
            if (message == MirrorMessage.Malformed) {
                broken = true
                break
            }
        }
        if (broken) {
            size = 0
            buffer = ByteArray(INITIAL_BYTES)
        } else if (offset > 0) {
            // Moves the unread tail to the front so the next frame starts at index 0.
            buffer.copyInto(buffer, 0, offset, size)
            size -= offset
            if (size == 0 && buffer.size > SHRINK_ABOVE_BYTES) buffer = ByteArray(INITIAL_BYTES)
        }
        return messages
    }

    private companion object {
        const val INITIAL_BYTES = 16 * 1024
        const val SHRINK_ABOVE_BYTES = 256 * 1024
    }
}
