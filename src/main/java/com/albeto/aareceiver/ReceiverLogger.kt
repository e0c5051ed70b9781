package com.albeto.aareceiver

/** App-owned diagnostic sink; every callback defaults to a no-op. */
interface ReceiverLogger {
    fun controlPlaintext(inbound: Boolean, plaintext: ByteArray) {}
    fun event(message: String) {}
    fun frame(
        inbound: Boolean,
        channel: Int,
        flags: Int,
        plaintextLength: Int,
        messageType: Int,
    ) {}

    companion object {
        /**
         * Shared no-op instance in which every callback keeps its empty default body.
         */
        val NONE: ReceiverLogger = object : ReceiverLogger {}
    }
}
