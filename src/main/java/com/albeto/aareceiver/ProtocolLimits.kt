/*
 * Protocol size limits, checked on construction; a bad value throws IllegalArgumentException.
 */
package com.albeto.aareceiver

data class ProtocolLimits(
    val maxFramePayload: Int = 0xFFFF,
    val maxMessageSize: Int = 4 * 1024 * 1024,
    val maxPendingReassemblyBytes: Int = 8 * 1024 * 1024,
    val maxFragmentPlaintext: Int = 16 * 1024,
) {
    init {
        require(maxFramePayload in 1..0xFFFF)
        require(maxMessageSize > 0)
        // The reassembly budget must fit at least one whole message.
        require(maxPendingReassemblyBytes >= maxMessageSize)
        require(maxFragmentPlaintext in 2..0x4000)
    }
}
