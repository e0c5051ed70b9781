package com.albeto.videohost.logic

/**
 * H.264 helpers over Annex B byte streams, where NAL units are separated by `00 00 01` or
 * `00 00 00 01` start codes. The scanning follows `com.albeto.aareceiver.AnnexB`, but reports
 * ranges instead of copies, so callers only copy what they keep.
 */
object AnnexB {
    private const val NAL_IDR = 5

    /** Whether [data] begins with a 3- or 4-byte start code. */
    fun startsWithStartCode(data: ByteArray): Boolean = startCodeLengthAt(data, 0) > 0

    /**
     * Calls [action] with the range of every non-empty NAL unit in [data]: start is the NAL header
     * (just after the start code), end is exclusive. Bytes before the first start code are skipped.
     */
    fun forEachNal(data: ByteArray, action: (start: Int, end: Int) -> Unit) {
        var nalStart = -1
        var offset = 0
        while (offset < data.size) {
            val codeLength = startCodeLengthAt(data, offset)
            if (codeLength > 0) {
                // Adjacent start codes would give an empty unit; it is skipped.
                if (nalStart in 0 until offset) action(nalStart, offset)
                offset += codeLength
                nalStart = offset
            } else {
                offset++
            }
        }
        // The last unit runs to the end of the buffer, because no start code closes it.
        if (nalStart in 0 until data.size) action(nalStart, data.size)
    }

    /** The nal_unit_type in the low five bits of a NAL header byte. */
    fun nalType(header: Byte): Int = header.toInt() and 0x1F

    /** Whether [data] carries an IDR slice, the unit a decoder can start from. */
    fun isKeyFrame(data: ByteArray): Boolean {
        var idr = false
        forEachNal(data) { start, _ -> if (nalType(data[start]) == NAL_IDR) idr = true }
        return idr
    }

    /** [nal] behind a 4-byte start code; data that already has one is returned as it is. */
    fun withStartCode(nal: ByteArray): ByteArray {
        if (startsWithStartCode(nal)) return nal
        val out = ByteArray(nal.size + 4)
        out[3] = 1
        nal.copyInto(out, 4)
        return out
    }

    /** Length of a complete start code at [offset] (3 or 4), or 0. */
    private fun startCodeLengthAt(data: ByteArray, offset: Int): Int = when {
        // A 4-byte code has 0 where the 3-byte test wants 1, so that test cannot match it.
        offset + 3 <= data.size && data[offset].toInt() == 0 && data[offset + 1].toInt() == 0 &&
            data[offset + 2].toInt() == 1 -> 3
        offset + 4 <= data.size && data[offset].toInt() == 0 && data[offset + 1].toInt() == 0 &&
            data[offset + 2].toInt() == 0 && data[offset + 3].toInt() == 1 -> 4
        else -> 0
    }
}
