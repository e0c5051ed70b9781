package com.albeto.bikelink.jvm

import com.albeto.bikelink.platform.HuidSigner
import java.security.GeneralSecurityException
import java.security.KeyPair
import java.security.KeyPairGenerator
import javax.crypto.Cipher

/**
 * JVM [HuidSigner]: raw RSA/ECB/PKCS1Padding with the private key of [keyPair].
 *
 * No OID / digest prefix is added: the HUID is wrapped in a PKCS#1 v1.5 block and
 * run through the private key. A failure yields `null` rather than throwing.
 */
class JvmRsaSigner(private val keyPair: KeyPair = generateKeyPair()) : HuidSigner {

    /**
     * The X.509 SubjectPublicKeyInfo DER encoding of the public key.
     */
    override val publicKeyDer: ByteArray get() = keyPair.public.encoded

    override fun sign(huid: ByteArray): ByteArray? = try {
        // A new Cipher is created on each call, so concurrent signs share no cipher state.
        val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
        cipher.init(Cipher.ENCRYPT_MODE, keyPair.private)
        // With a 1024-bit key the input may be at most 117 bytes (128 minus 11 padding bytes).
        // Longer input throws and yields null.
        cipher.doFinal(huid)
    } catch (_: GeneralSecurityException) {
        null
    }

    companion object {
        const val MODULUS_BITS = 1024

        /** A fresh RSA keypair; the public key's X.509 DER is [publicKeyDer]. */
        fun generateKeyPair(): KeyPair =
            KeyPairGenerator.getInstance("RSA").apply { initialize(MODULUS_BITS) }.generateKeyPair()
    }
}
