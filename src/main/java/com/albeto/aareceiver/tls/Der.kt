package com.albeto.aareceiver.tls

import java.io.ByteArrayOutputStream
import java.math.BigInteger
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/**
 * Minimal ASN.1/DER writer - just enough structure support to assemble an X.509 certificate
 * by hand.
 *
 * Every function here returns a complete TLV (Tag-Length-Value) element: the tag byte, the DER
 * length octets, then the content. [sequence], [set], [explicit], [octetString] and friends are
 * convenience tags built on [tlv].
 */
internal object Der {
    fun tlv(
        tag: Int,
        content: ByteArray,
    ): ByteArray {
        val out = ByteArrayOutputStream()
        out.write(tag)
        val length = content.size
        // Short form below 128. Above that, 0x81 to 0x83 announce one to three length octets.
        // Example: 300 bytes gives 82 01 2C.
        when {
            length < 128 -> {
                out.write(length)
            }

            length < 256 -> {
                out.write(0x81)
                out.write(length)
            }

            length < 65536 -> {
                out.write(0x82)
                out.write(length ushr 8)
                out.write(length and 0xFF)
            }

            else -> {
                // Three octets cover content below 2^24 bytes.
                out.write(0x83)
                out.write(length ushr 16)
                out.write(length ushr 8 and 0xFF)
                out.write(length and 0xFF)
            }
        }
        out.write(content)
        return out.toByteArray()
    }

    fun concat(vararg parts: ByteArray): ByteArray {
        val out = ByteArrayOutputStream()
        parts.forEach { out.write(it) }
        return out.toByteArray()
    }

    /** A constructed SEQUENCE (`SEQUENCE`). */
    fun sequence(vararg elements: ByteArray): ByteArray = tlv(0x30, concat(*elements))

    /**
     * Elements are written in the order given; no DER SET OF sorting is done here.
     */
    fun set(vararg elements: ByteArray): ByteArray = tlv(0x31, concat(*elements))

    /** An INTEGER in minimal two's-complement form. */
    fun integer(value: BigInteger): ByteArray = tlv(0x02, value.toByteArray())

    fun nullValue(): ByteArray = byteArrayOf(0x05, 0x00)

    fun utf8(value: String): ByteArray = tlv(0x0C, value.toByteArray(Charsets.UTF_8))

    fun octetString(value: ByteArray): ByteArray = tlv(0x04, value)

    /**
     * The leading zero octet is the unused-bits count, so the value is always whole octets.
     */
    fun bitString(value: ByteArray): ByteArray = tlv(0x03, byteArrayOf(0x00) + value)

    /** A context-specific constructed tag (`[n] EXPLICIT`). */
    fun explicit(
        number: Int,
        content: ByteArray,
    ): ByteArray = tlv(0xA0 or number, content)

    /** Encodes a dotted-decimal OBJECT IDENTIFIER. */
    fun oid(dotted: String): ByteArray {
        val arcs = dotted.split('.').map { it.toLong() }
        val content = ByteArrayOutputStream()
        // The first two arcs share one octet as 40 * first + second, so 1.2 becomes 0x2A.
        content.write((arcs[0] * 40 + arcs[1]).toInt())
        for (arc in arcs.drop(2)) {
            // Base-128 with the continuation bit on every octet but the last.
            val septets = mutableListOf<Int>()
            var remaining = arc
            // Example: 113549 splits into the septets 6, 119, 13 and is written 86 F7 0D.
            do {
                septets.add((remaining and 0x7F).toInt())
                remaining = remaining ushr 7
            } while (remaining != 0L)
            for (i in septets.indices.reversed()) {
                val octet = if (i == 0) septets[i] else septets[i] or 0x80
                content.write(octet)
            }
        }
        return tlv(0x06, content.toByteArray())
    }

    /**
     * A UTCTime (`yyMMddHHmmssZ`, years before 2050) or GeneralizedTime (`yyyyMMddHHmmssZ`,
     * 2050 onwards) element.
     */
    fun time(instant: Instant): ByteArray {
        val date = instant.atOffset(ZoneOffset.UTC)
        // Two-digit certificate years stand for 1950 to 2049, so 2050 onwards needs the four-digit
        // form.
        return if (date.year < 2050) {
            tlv(
                0x17,
                DateTimeFormatter.ofPattern("yyMMddHHmmss'Z'").format(date).toByteArray(Charsets.US_ASCII),
            )
        } else {
            tlv(
                0x18,
                DateTimeFormatter.ofPattern("yyyyMMddHHmmss'Z'").format(date).toByteArray(Charsets.US_ASCII),
            )
        }
    }

    /** An AlgorithmIdentifier `SEQUENCE { OID, NULL }`. */
    fun algorithm(oid: String): ByteArray = sequence(oid(oid), nullValue())

    private const val OID_RSA_ENCRYPTION = "1.2.840.113549.1.1.1"
    const val OID_SHA256_WITH_RSA = "1.2.840.113549.1.1.11"
    const val OID_COMMON_NAME = "2.5.4.3"
    const val OID_ORGANIZATION = "2.5.4.10"
    const val OID_BASIC_CONSTRAINTS = "2.5.29.19"

    /** Wraps a PKCS#1 `RSAPrivateKey` DER blob in a PKCS#8 `PrivateKeyInfo` envelope. */
    fun rsaPkcs1ToPkcs8(pkcs1: ByteArray): ByteArray =
        sequence(
            integer(BigInteger.ZERO),
            algorithm(OID_RSA_ENCRYPTION),
            octetString(pkcs1),
        )
}
