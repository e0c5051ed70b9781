package com.albeto.bikelink.media

/**
 * One message is at most 8 + 65535 = 65543 bytes.
 */
object MediaFraming {
    /** 8-byte header: type 16-bit LE, payload size uint16 LE, token int32 LE. */
    const val HEADER_SIZE = 8

    /** Largest body the 16-bit size field can carry. */
    const val MAX_BODY = 0xFFFF
}
