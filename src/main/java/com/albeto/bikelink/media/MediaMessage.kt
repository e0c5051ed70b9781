package com.albeto.bikelink.media

import com.albeto.bikelink.util.putI32Le
import com.albeto.bikelink.util.putU16Le

/**
 * One complete message on the media stream.
 */
class MediaMessage(
    val type: Int,
    val body: ByteArray = EMPTY,
    val token: Int = 0,
) {
    /** 8-byte header plus body, ready to write. */
    fun encode(): ByteArray {
        // Reject what would otherwise narrow silently into the 16-bit
        // header fields.
        require(type in Short.MIN_VALUE..Short.MAX_VALUE) { "type out of 16-bit range" }
        require(body.size <= MediaFraming.MAX_BODY) { "body above 65535 bytes" }
        // An empty body gives just the 8-byte header.
        val out = ByteArray(MediaFraming.HEADER_SIZE + body.size)
        putU16Le(out, 0, type)
        putU16Le(out, 2, body.size)
        putI32Le(out, 4, token)
        body.copyInto(out, MediaFraming.HEADER_SIZE)
        return out
    }

    /**
     * Compares body contents, since arrays otherwise compare by reference.
     */
    override fun equals(other: Any?): Boolean =
        other is MediaMessage &&
            other.type == type &&
            other.token == token &&
            other.body.contentEquals(body)

    /**
     * Uses content hashing so equal messages hash equally.
     */
    override fun hashCode(): Int = (type * 31 + token) * 31 + body.contentHashCode()

    /**
     * Prints only the body size, not its bytes.
     */
    override fun toString(): String = "MediaMessage(type=$type, ${body.size} bytes, token=$token)"

    companion object {
        private val EMPTY = ByteArray(0)
    }
}
