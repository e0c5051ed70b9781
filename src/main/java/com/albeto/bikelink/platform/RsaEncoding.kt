package com.albeto.bikelink.platform

/**
 * RSA PKCS#1 v1.5 signing-related encoding in **pure shared Kotlin**, so it compiles and is
 * byte-identical on every target.
 *
 *  - [padType1] builds the **EMSA-PKCS1-v1_5 type-1 block** that the RSA private-key operation is then
 *    applied to. Only the padding + DER assembly lives here.
 *  - [subjectPublicKeyInfo] wraps a PKCS#1 `RSAPublicKey` DER into an X.509 **SubjectPublicKeyInfo**.
 */
internal object RsaEncoding {

    /** `00 01 FF…FF 00 ‖ message` padded to [modulusBytes]. Null if the message does not fit. */
    fun padType1(message: ByteArray, modulusBytes: Int): ByteArray? {
        // This can be negative, but it is only used once the size check below passes.
        val paddingLen = modulusBytes - message.size - 3
        // An overhead of 11 leaves at least eight 0xFF bytes: a 256-byte modulus and a 51-byte
        // message give paddingLen 202.
        if (message.size > modulusBytes - PADDING_OVERHEAD) return null
        val block = ByteArray(modulusBytes)
        var i = 0
        block[i++] = 0x00
        block[i++] = 0x01
        repeat(paddingLen) { block[i++] = 0xFF.toByte() }
        block[i++] = 0x00
        // The index is now modulusBytes minus the message size, so the message ends the block
        // exactly.
        message.copyInto(block, i)
        return block
    }

    /** Wraps a PKCS#1 `RSAPublicKey` DER into an X.509 `SubjectPublicKeyInfo` DER. */
    fun subjectPublicKeyInfo(pkcs1PublicKey: ByteArray): ByteArray {
        // BIT STRING: leading zero "unused bits" byte, then the raw RSAPublicKey.
        val bitString = tagged(0x03, byteArrayOf(0) + pkcs1PublicKey)
        // SubjectPublicKeyInfo ::= SEQUENCE { rsaEncryption AlgorithmIdentifier, subjectPublicKey BIT STRING }
        return tagged(0x30, RSA_ALGORITHM + bitString)
    }

    private fun tagged(tag: Int, content: ByteArray): ByteArray =
        byteArrayOf(tag.toByte()) + derLength(content.size) + content

    /**
     * DER definite length uses the short form below 0x80, else 0x81–0x83 plus big-endian bytes,
     * e.g. 300 → 82 01 2C.
     */
    private fun derLength(length: Int): ByteArray = when {
        length < 0x80 -> byteArrayOf(length.toByte())
        length < 0x100 -> byteArrayOf(0x81.toByte(), length.toByte())
        length < 0x10000 -> byteArrayOf(0x82.toByte(), (length ushr 8).toByte(), length.toByte())
        else -> byteArrayOf(0x83.toByte(), (length ushr 16).toByte(), (length ushr 8).toByte(), length.toByte())
    }

    private const val PADDING_OVERHEAD = 11

    // AlgorithmIdentifier: SEQUENCE { OID 1.2.840.113549.1.1.1 (rsaEncryption), NULL }
    private val RSA_ALGORITHM = byteArrayOf(
        0x30, 0x0D, 0x06, 0x09, 0x2A, 0x86.toByte(), 0x48, 0x86.toByte(), 0xF7.toByte(),
        0x0D, 0x01, 0x01, 0x01, 0x05, 0x00
    )
}
