package com.albeto.aareceiver.tls

import java.security.KeyFactory
import java.security.PrivateKey
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.spec.PKCS8EncodedKeySpec

/**
 * The head unit's own TLS credentials: the certificate chain it presents (leaf first) and the
 * private key of the leaf.
 */
class TlsIdentity(
    val certificateChain: List<X509Certificate>,
    val privateKey: PrivateKey,
) {
    init {
        require(certificateChain.isNotEmpty()) { "a TLS identity needs at least one certificate" }
    }

    companion object {
        /**
         * Reads the identity from PEM text: every `CERTIFICATE` block of [certPem], in order, and
         * the RSA key of [keyPem] as a PKCS#8 `PRIVATE KEY` block (what gen-cert writes) or, for
         * keys made by older OpenSSL, a PKCS#1 `RSA PRIVATE KEY` block, rewrapped as PKCS#8.
         */
        fun fromPem(certPem: String, keyPem: String): TlsIdentity {
            val factory = CertificateFactory.getInstance("X.509")
            val chain = Pem.blocks(certPem, "CERTIFICATE").map {
                factory.generateCertificate(it.inputStream()) as X509Certificate
            }
            val pkcs8 = Pem.blocks(keyPem, "PRIVATE KEY").firstOrNull()
                ?: Pem.blocks(keyPem, "RSA PRIVATE KEY").firstOrNull()?.let(Der::rsaPkcs1ToPkcs8)
                ?: throw IllegalArgumentException("no private key in the key PEM")
            val key = KeyFactory.getInstance("RSA").generatePrivate(PKCS8EncodedKeySpec(pkcs8))
            return TlsIdentity(chain, key)
        }
    }
}
