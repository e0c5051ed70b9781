package com.albeto.bikelink.discovery

import com.albeto.bikelink.util.u8

/**
 * A hand-rolled, minimal DNS/mDNS wire codec — just enough to build a query and read back the
 * records a DashPuck answers with. Pure and platform-free (bytes and strings only); the multicast
 * UDP transport is supplied separately via `DatagramPort`.
 */
object Dns {
    const val TYPE_A = 1
    const val TYPE_PTR = 12
    const val TYPE_TXT = 16
    const val TYPE_SRV = 33
    private const val HEADER_SIZE = 12

    /**
     * Builds a query for one record of [type] at [name].
     *
     * [unicastResponse] sets the mDNS "QU" bit: the responder may then unicast its answer straight
     * back to us instead of multicasting it to the whole segment.
     */
    fun buildQuery(name: String, type: Int, unicastResponse: Boolean): ByteArray {
        val out = ArrayList<Byte>()
        out.add(0) // transaction ID
        out.add(0)
        out.add(0) // flags: a plain query
        out.add(0)
        out.add(0) // QDCOUNT: one question
        out.add(1)
        repeat(6) { out.add(0) } // ANCOUNT, NSCOUNT, ARCOUNT: no records
        name.trimEnd('.').split('.').forEach { label ->
            val bytes = label.encodeToByteArray()
            require(bytes.size in 1..63) { "bad DNS label" }
            out.add(bytes.size.toByte())
            bytes.forEach(out::add)
        }
        out.add(0) // end of the name
        out.add((type ushr 8).toByte()) // QTYPE
        out.add(type.toByte())
        val qclass = CLASS_IN or (if (unicastResponse) UNICAST_RESPONSE else 0) // QCLASS = IN, QU bit
        out.add((qclass ushr 8).toByte())
        out.add(qclass.toByte())
        return out.toByteArray()
    }

    /**
     * Parses every record in [packet], or returns `null` if the packet is malformed. Resource
     * records only — the question section is skipped.
     */
    fun parseRecords(packet: ByteArray): List<DnsRecord>? =
        try {
            parse(packet)
        } catch (malformed: MalformedDns) {
            // A compressed name loop, a lying length: treated like a packet that answers nothing.
            null
        }

    private fun parse(packet: ByteArray): List<DnsRecord> {
        if (packet.size < HEADER_SIZE) throw MalformedDns()
        // Answer, authority and additional records are all read as records.
        var offset = HEADER_SIZE
        val questions = packet.u16(4)
        val records = packet.u16(6) + packet.u16(8) + packet.u16(10)
        repeat(questions) {
            offset = packet.name(offset).second + 4 // QTYPE + QCLASS
            if (offset > packet.size) throw MalformedDns()
        }
        val result = ArrayList<DnsRecord>()
        repeat(minOf(records, MAX_RECORDS)) {
            val (name, afterName) = packet.name(offset)
            offset = afterName
            if (offset + 10 > packet.size) throw MalformedDns() // type, class, TTL, RDLENGTH
            val type = packet.u16(offset)
            offset += 8 // skip type, class and TTL
            val rdLength = packet.u16(offset)
            offset += 2
            val rdEnd = offset + rdLength
            offset = rdEnd
            if (rdEnd > packet.size) throw MalformedDns()
            result += DnsRecord(name, type, packet.readData(type, rdEnd - rdLength, rdEnd))
        }
        return result
    }

    /** Reads one record's data, or [DnsData.Other] if it is not a shape this client knows. */
    private fun ByteArray.readData(type: Int, start: Int, end: Int): DnsData =
        when (type) {
            TYPE_A -> {
                if (end - start != 4) throw MalformedDns()
                DnsData.A((start until end).joinToString(".") { u8(it).toString() })
            }
            TYPE_PTR -> DnsData.Ptr(name(start).first)
            TYPE_SRV -> {
                if (end - start < 7) throw MalformedDns()
                // 2 bytes priority, 2 weight, then the port we dial.
                DnsData.Srv(u16(start + 4), name(start + 6).first)
            }
            TYPE_TXT -> DnsData.Txt(readTxt(start, end))
            else -> DnsData.Other
        }

    /** TXT is a run of length-prefixed `key=value` strings; a bare key is a boolean flag (empty value). */
    private fun ByteArray.readTxt(start0: Int, end: Int): Map<String, String> {
        val entries = linkedMapOf<String, String>()
        var start = start0
        while (start < end) {
            val length = u8(start++)
            if (start + length > end) throw MalformedDns()
            val entry = decodeToString(start, start + length)
            start += length
            if (entry.isEmpty()) continue
            val separator = entry.indexOf('=')
            when {
                separator < 0 -> entries[entry] = ""
                separator > 0 -> entries[entry.substring(0, separator)] = entry.substring(separator + 1)
            }
        }
        return entries
    }

    /**
     * Reads the (possibly compressed) domain name at [start], following compression pointers.
     *
     * Returns the name and the offset just past it as it appears in place (for a pointer that is
     * the byte after the two pointer bytes, not wherever the pointer led).
     */
    private fun ByteArray.name(start0: Int): Pair<String, Int> {
        val sb = StringBuilder()
        var start = start0
        var resumeAt = -1
        var jumps = 0
        while (start < size) {
            val length = u8(start)
            when {
                length == 0 -> return sb.toString() to (if (resumeAt >= 0) resumeAt else start + 1)
                // Compression pointer: the 14 bits below the two leading 1-bits name an earlier
                // offset. Follow it, but resume reading at the caller from just after these 2 bytes.
                (length and 0b1100_0000) == 0b1100_0000 -> {
                    // A pointer chain that is too long is a compression loop, not a name.
                    if (start + 2 > size || ++jumps > MAX_POINTER_JUMPS) throw MalformedDns()
                    if (resumeAt < 0) resumeAt = start + 2
                    start = ((length and 0b0011_1111) shl 8) or u8(start + 1)
                }
                (length and 0b1100_0000) == 0 -> {
                    val labelStart = start + 1
                    val labelEnd = labelStart + length
                    if (labelEnd > size) throw MalformedDns()
                    if (sb.isNotEmpty()) sb.append('.')
                    sb.append(decodeToString(labelStart, labelEnd))
                    if (sb.length > MAX_NAME_LENGTH) throw MalformedDns()
                    start = labelEnd
                }
                else -> throw MalformedDns() // reserved label-length bits (01 or 10)
            }
        }
        throw MalformedDns() // ran off the end of the packet
    }

    /** Big-endian unsigned 16-bit value at [offset]. */
    private fun ByteArray.u16(offset: Int): Int = (u8(offset) shl 8) or u8(offset + 1)

    /** A packet we could not make sense of; [parseRecords] turns it into `null`. */
    private class MalformedDns : Exception()

    private const val CLASS_IN = 1
    private const val UNICAST_RESPONSE = 0x8000 // top bit of QCLASS: "QU" — answer by unicast
    private const val MAX_POINTER_JUMPS = 16
    private const val MAX_NAME_LENGTH = 255
    private const val MAX_RECORDS = 64
}
