package com.albeto.aareceiver.wire

/** A malformed protobuf payload. Thrown for truncated buffers, bad field numbers and wire types the
 * subset doesn't support. */
class ProtoException(message: String) : RuntimeException(message)
