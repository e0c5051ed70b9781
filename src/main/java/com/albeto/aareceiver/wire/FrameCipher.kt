package com.albeto.aareceiver.wire

import java.io.IOException

/**
 * Decrypts incoming and encrypts outgoing frame payloads.
 */
public interface FrameCipher {
    /** @return [payload] with the transport security layer stripped off. */
    @Throws(IOException::class)
    public fun decrypt(payload: ByteArray): ByteArray

    /** @return [plaintext] protected for the wire. */
    @Throws(IOException::class)
    public fun encrypt(plaintext: ByteArray): ByteArray
}
