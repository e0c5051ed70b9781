package com.albeto.aareceiver.wire

/**
 * The identity cipher: frames pass through unchanged in both directions.
 */
object PassThroughCipher : FrameCipher {
    /**
     * Returns the same array it was given, not a copy, so the caller and callee share it.
     */
    override fun encrypt(plaintext: ByteArray) = plaintext
    override fun decrypt(payload: ByteArray) = payload
}
