package com.albeto.aareceiver.wire

/**
 * A pull parser for protobuf messages.
 *
 * Walks a confined [buffer] field by field. Callers loop on [next]; if a field's value is not read,
 * a following [next] or [skip] discards it, so unknown fields are safe and a caller that does not
 * recognise a field need not act on it. [message] slices a sub-message in place, without copying.
 */
class ProtoReader(
    private val buffer: ByteArray,
    private var position: Int = 0,
    private val end: Int = buffer.size,
) {
    var field = 0
        private set
    var wireType = 0
        private set

    private var valuePending = false

    init {
        if (position < 0 || end > buffer.size || position > end) throw ProtoException("slice out of range")
    }

    /** Advances to the next field, returning false once the region is exhausted. */
    fun next(): Boolean {
        // Skips the previous field's unread value first, so callers may ignore any field they
        // don't recognise.
        if (valuePending) skip()
        if (position >= end) return false
        val tag = rawVarint()
        // A tag is the field number shl 3 or the wire type. For example, tag 0x12 (18) is field 2,
        // wire type 2.
        val number = tag ushr 3
        field = number.toInt()
        wireType = (tag and 7).toInt()
        // Field 0 is never valid. A number above MAX_FIELD only comes from a malformed tag.
        if (number == 0L || number > ProtoWriter.MAX_FIELD) throw ProtoException("invalid field number")
        valuePending = true
        return true
    }

    /** Reads a varint (also int32 / int64 / uint32 / uint64). */
    fun varint(): Long {
        expect(ProtoWriter.WIRE_VARINT)
        valuePending = false
        return rawVarint()
    }

    /**
     * Keeps the low 32 bits, so a negative int32 written as a ten-byte varint comes back intact.
     */
    fun int(): Int = varint().toInt()
    fun bool(): Boolean = varint() != 0L

    /** Reads a length-delimited field and returns a copy of its bytes. */
    fun bytes(): ByteArray {
        val length = lengthPrefix()
        val start = position
        position += length
        return buffer.copyOfRange(start, start + length)
    }

    /** Reads a length-delimited field as UTF-8 text. */
    fun string(): String = bytes().toString(Charsets.UTF_8)

    /** Slices a length-delimited field as a sub-message, in place and without copying. */
    fun message(): ProtoReader {
        val length = lengthPrefix()
        val start = position
        position += length
        // The child shares buffer but is bounded to the sub-message, and this reader has already
        // stepped past it.
        return ProtoReader(buffer, start, start + length)
    }

    fun skip() {
        // A no-op once the value has been read, so calling skip after varint() or bytes() is
        // harmless.
        if (!valuePending) return
        when (wireType) {
            ProtoWriter.WIRE_VARINT -> rawVarint()
            ProtoWriter.WIRE_64BIT -> advance(8)
            ProtoWriter.WIRE_LEN -> advance(lengthValue())
            ProtoWriter.WIRE_32BIT -> advance(4)
            else -> throw ProtoException("unsupported wire type $wireType")
        }
        valuePending = false
    }

    private fun expect(type: Int) {
        if (!valuePending) throw ProtoException("no field value pending")
        if (wireType != type) throw ProtoException("field $field has wire type $wireType, expected $type")
    }

    private fun lengthPrefix(): Int {
        expect(ProtoWriter.WIRE_LEN)
        valuePending = false
        return lengthValue()
    }

    private fun lengthValue(): Int {
        val length = rawVarint()
        // A ten-byte varint can set the sign bit, so negative lengths are rejected too. Checking
        // against end before toInt means the cast never truncates and reads never leave the slice.
        if (length < 0 || length > end - position) throw ProtoException("length exceeds message")
        return length.toInt()
    }

    private fun advance(count: Int) {
        if (count > end - position) throw ProtoException("truncated field")
        position += count
    }

    private fun rawVarint(): Long {
        var result = 0L
        var shift = 0
        while (true) {
            if (position >= end) throw ProtoException("truncated varint")
            val byte = buffer[position++].toInt()
            // Each byte carries seven payload bits, low group first. For example, bytes 0xAC 0x02
            // decode to 0x2C | (2 shl 7) = 300.
            result = result or ((byte and 0x7F).toLong() shl shift)
            if (byte and 0x80 == 0) return result
            shift += 7
            // Ten bytes already cover 64 bits, so an eleventh continuation byte is rejected rather
            // than shifted past the Long.
            if (shift >= 70) throw ProtoException("varint too long")
        }
    }

    companion object {
        /** Returns every varint field of [buffer] as a field-number → value map. */
        fun varints(buffer: ByteArray, from: Int = 0, to: Int = buffer.size): Map<Int, Long> {
            val result = HashMap<Int, Long>()
            val reader = ProtoReader(buffer, from, to)
            // Fields of other wire types are discarded by next(). A repeated field number keeps
            // its last value.
            while (reader.next()) if (reader.wireType == ProtoWriter.WIRE_VARINT) result[reader.field] = reader.varint()
            return result
        }
    }
}
