/*
 * Encodes protobuf fields into one growing byte buffer. Each public writer returns this same
 * writer through also, so calls chain, and toByteArray copies out whatever has been written so
 * far. A nested message is built completely in a fresh writer first, then embedded as a
 * length-delimited field, so its length prefix is known before its bytes are written.
 */
package com.albeto.aareceiver.wire

import java.io.ByteArrayOutputStream

/**
 * A builder for protobuf messages. Mirrors [ProtoReader].
 *
 * Each call writes a tag-value pair straight into the underlying buffer, and [message] reuses that
 * mechanism for a nested message.
 */
class ProtoWriter {
    private val out = ByteArrayOutputStream()

    fun varint(field: Int, value: Long) = also {
        tag(field, WIRE_VARINT)
        rawVarint(value)
    }

    /**
     * Negative ints are sign-extended to a Long, so -1 encodes as ten bytes, not five.
     */
    fun int_(field: Int, value: Int) = varint(field, value.toLong())

    fun bool(field: Int, value: Boolean) = varint(field, if (value) 1L else 0L)

    fun bytes(field: Int, value: ByteArray) = also {
        tag(field, WIRE_LEN)
        rawVarint(value.size.toLong())
        out.write(value, 0, value.size)
    }

    fun string(field: Int, value: String) = bytes(field, value.toByteArray(Charsets.UTF_8))

    /**
     * The child writer is finished and copied before the parent writes anything, so the length
     * prefix is exact.
     */
    fun message(field: Int, build: ProtoWriter.() -> Unit) = bytes(field, ProtoWriter().apply(build).toByteArray())

    fun toByteArray(): ByteArray = out.toByteArray()

    private fun tag(field: Int, wireType: Int) {
        require(field in 1..ProtoWriter.MAX_FIELD) { "field number out of range: $field" }
        // The tag packs field and wire type, for example field 1 varint gives 0x08 and field 2
        // length-delimited gives 0x12.
        rawVarint((field.toLong() shl 3) or wireType.toLong())
    }

    private fun rawVarint(value: Long) {
        var remaining = value
        while (true) {
            // The mask tests for bits above the low seven; 300 writes 0xAC then 0x02.
            if (remaining and 0x7FL.inv() == 0L) {
                out.write(remaining.toInt())
                return
            }
            out.write(((remaining and 0x7F) or 0x80).toInt())
            // ushr shifts in zeros, so a negative value still ends, after ten bytes.
            remaining = remaining ushr 7
        }
    }

    companion object {
        /** The largest permitted protobuf field number, 2²⁹ − 1. */
        const val MAX_FIELD = (1 shl 29) - 1

        /**
         * Only these four wire types are defined here; ProtoReader.skip throws on any other.
         */
        const val WIRE_VARINT = 0
        const val WIRE_64BIT = 1
        const val WIRE_LEN = 2
        const val WIRE_32BIT = 5

        fun build(block: ProtoWriter.() -> Unit): ByteArray = ProtoWriter().apply(block).toByteArray()
    }
}
