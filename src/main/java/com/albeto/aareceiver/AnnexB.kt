package com.albeto.aareceiver

/**
 * H.264 helpers over Annex B bytestreams.
 *
 * An Annex B stream separates NAL units with start codes — `00 00 01` or `00 00 00 01`.
 */
object AnnexB {

    /** H.264 SPS and PPS NAL unit types. */
    const val NAL_SPS = 7
    const val NAL_PPS = 8

    /** H.264 IDR slice NAL unit type: the one that starts a keyframe. */
    const val NAL_IDR = 5

    /**
     * The length of an Annex B start code ([3, 4] bytes) at [offset], or 0 when a complete
     * one does not start there.
     */
    fun startCodeLengthAt(data: ByteArray, offset: Int): Int = when {
        offset < 0 -> 0
        // A 4-byte code has 0 where the 3-byte test wants 1, so that test cannot match it.
        offset + 3 <= data.size &&
            data[offset].toInt() == 0 &&
            data[offset + 1].toInt() == 0 &&
            data[offset + 2].toInt() == 1 -> 3
        offset + 4 <= data.size &&
            data[offset].toInt() == 0 &&
            data[offset + 1].toInt() == 0 &&
            data[offset + 2].toInt() == 0 &&
            data[offset + 3].toInt() == 1 -> 4
        else -> 0
    }

    /**
     * Splits [data] into its NAL units, start codes stripped. Bytes before the first start
     * code are dropped, so a buffer without start codes has no units.
     */
    fun split(data: ByteArray): List<ByteArray> {
        val units = mutableListOf<ByteArray>()
        var nalStart = -1
        var offset = 0
        while (offset < data.size) {
            val codeLength = startCodeLengthAt(data, offset)
            if (codeLength > 0) {
                // Adjacent start codes would give an empty unit; this check skips it.
                if (nalStart >= 0 && nalStart < offset) {
                    units += data.copyOfRange(nalStart, offset)
                }
                offset += codeLength
                nalStart = offset
            } else {
                offset++
            }
        }
        // The last unit runs to the end of the buffer, because no start code closes it.
        if (nalStart >= 0 && nalStart < data.size) {
            units += data.copyOfRange(nalStart, data.size)
        }
        return units
    }

    /** The H.264 NAL unit type of [unit], or -1 for an empty one. */
    fun nalType(unit: ByteArray): Int =
        if (unit.isEmpty()) -1 else unit[0].toInt() and 0x1F
}
