package com.albeto.bikelink.platform

/**
 * The link identity: signs a serialized HUID and exposes the DER encoding of the matching public key.
 */
interface HuidSigner {
    /**
     * The signature over the serialized HUID can be checked with publicKeyDer below; null when
     * signing fails.
     */
    fun sign(huid: ByteArray): ByteArray?
    val publicKeyDer: ByteArray
}
