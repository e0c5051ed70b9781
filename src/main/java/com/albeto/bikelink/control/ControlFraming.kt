package com.albeto.bikelink.control

/**
 * Control-link framing, the plain sibling of the media framing: an 8-byte header (type int32 LE,
 * payload size int32 LE) and the payload. The size is 32-bit so a reader bounds it itself
 * ([ControlFrameDecoder.maxPayload]).
 */
object ControlFraming {
    const val HEADER_SIZE = 8
}
