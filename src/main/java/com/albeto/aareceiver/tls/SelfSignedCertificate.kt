package com.albeto.aareceiver.tls

import java.math.BigInteger
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.SecureRandom
import java.security.Signature
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.time.Instant
import java.time.temporal.ChronoUnit

/**
 * A freshly-minted RSA keypair plus a self-signed X.509 certificate wrapping its public half.
 *
 * Assembles the certificate by hand with [Der], then parses the result back through
 * [CertificateFactory] and verifies its signature.
 */
class SelfSignedCertificate private constructor(
    val keyPair: KeyPair,
    val certificate: X509Certificate,
) {
    val certificatePem: String
        get() = Pem.encode("CERTIFICATE", certificate.encoded)

    /** The encoded private key as a `PRIVATE KEY` PEM block. */
    val privateKeyPem: String
        get() = Pem.encode("PRIVATE KEY", keyPair.private.encoded)

    /** Bundles the certificate and private key as a [TlsIdentity]. */
    fun toIdentity(): TlsIdentity = TlsIdentity(listOf(certificate), keyPair.private)

    companion object {
        /**
         * @param x509v3 emit version-3 certificates - the `[0] EXPLICIT Version` marker and a
         * `basicConstraints` extension. The default stays version 1.
         */
        fun generate(
            commonName: String = "Sample Vendor head unit",
            organization: String = "Sample Vendor",
            validDays: Int = 3650,
            x509v3: Boolean = false,
            keyBits: Int = 2048,
            random: SecureRandom = SecureRandom(),
        ): SelfSignedCertificate {
            require(validDays > 0) { "validDays must be positive" }

            // keyBits goes straight to the generator, so any size limit is the provider's.
            val kpg = KeyPairGenerator.getInstance("RSA")
            kpg.initialize(keyBits, random)
            val keyPair = kpg.generateKeyPair()

            // A Name is a one-RDN SET per attribute, concatenated. Issuer == subject throughout.
            val name =
                Der.sequence(
                    Der.set(Der.sequence(Der.oid(Der.OID_ORGANIZATION), Der.utf8(organization))),
                    Der.set(Der.sequence(Der.oid(Der.OID_COMMON_NAME), Der.utf8(commonName))),
                )

            // Back-dated a day, truncated to whole seconds.
            val notBefore = Instant.now().minus(1, ChronoUnit.DAYS).truncatedTo(ChronoUnit.SECONDS)
            // One day is added to offset the back-dating. Example: validDays 3650 gives 3651 days
            // from notBefore, ending 3650 days from now.
            val notAfter = notBefore.plus(validDays + 1L, ChronoUnit.DAYS)

            // 127 random bits plus one gives 1 to 2^127. The serial is positive, non-zero and
            // within the 20-octet serial limit.
            val serialNumber = BigInteger(127, random).add(BigInteger.ONE) // positive, non-zero
            // Used in both the TBS and the outer certificate, which must carry the same algorithm.
            val signatureAlgorithm = Der.algorithm(Der.OID_SHA256_WITH_RSA)

            // Field order follows TBSCertificate and cannot change. Without x509v3 the version
            // field is omitted, which means version 1.
            val tbs =
                buildList {
                    // [0] EXPLICIT INTEGER 2 - X.509 version 3.
                    if (x509v3) add(Der.explicit(0, Der.integer(BigInteger.valueOf(2))))
                    add(Der.integer(serialNumber))
                    add(signatureAlgorithm)
                    add(name) // issuer
                    add(Der.sequence(Der.time(notBefore), Der.time(notAfter))) // validity
                    add(name) // subject
                    add(keyPair.public.encoded) // subjectPublicKeyInfo (this is already the full SPKI DER)
                    if (x509v3) {
                        // [3] EXPLICIT Extensions: one `basicConstraints`, not a CA, no path-length
                        // limit. `BasicConstraints ::= SEQUENCE { }` - DEFAULT
                        // values (cA FALSE, no pathLenConstraint) are omitted in DER.
                        val basicConstraints =
                            Der.sequence(
                                Der.oid(Der.OID_BASIC_CONSTRAINTS),
                                Der.octetString(Der.sequence()),
                            )
                        add(Der.explicit(3, Der.sequence(basicConstraints)))
                    }
                }.toTypedArray()
            val tbsCertificate = Der.sequence(*tbs)

            val signer = Signature.getInstance("SHA256withRSA")
            signer.initSign(keyPair.private, random)
            // The signature covers these exact TBS bytes, so they must be reused unchanged below.
            signer.update(tbsCertificate)

            // The outer Certificate holds the signed TBS, the algorithm again, and the signature
            // as a BIT STRING.
            val der =
                Der.sequence(
                    tbsCertificate,
                    signatureAlgorithm,
                    Der.bitString(signer.sign()),
                )

            // Parsing the bytes back yields the X509Certificate that toIdentity and certificatePem
            // hand out.
            val certificate =
                CertificateFactory.getInstance("X.509").generateCertificate(der.inputStream())
                    as X509Certificate
            // Fail here, loudly, if the hand-assembled DER was subtly malformed.
            certificate.verify(keyPair.public)
            return SelfSignedCertificate(keyPair, certificate)
        }
    }
}
