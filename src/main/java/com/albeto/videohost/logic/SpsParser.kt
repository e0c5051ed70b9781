package com.albeto.videohost.logic

import com.albeto.videohost.Size

/**
 * Reads the picture dimensions out of an H.264 sequence parameter set. This is a deliberately
 * strict parser: truncated data or values out of range give null.
 */
object SpsParser {

    /** Picture dimensions of an SPS NAL unit, or null when they cannot be read. */
    fun pictureSize(sps: ByteArray): Size? {
        // The 1-byte NAL header plus profile, constraint and level bytes need at least four bytes.
        if (sps.size < 4 || AnnexB.nalType(sps[0]) != 7) return null
        return try {
            // Emulation-prevention bytes must be removed before bit reading, or they would shift
            // every field. Index 0 is the NAL header.
            parse(BitReader(unescape(sps, from = 1)))
        } catch (e: EndOfData) {
            null
        }
    }

    private fun parse(r: BitReader): Size? {
        val profileIdc = r.bits(8)
        r.skip(8) // constraint flags and reserved bits
        r.skip(8) // level_idc
        r.ue() // seq_parameter_set_id

        // Profiles without chroma info imply 4:2:0 with no separate colour planes.
        var chromaFormatIdc = 1
        var separateColourPlane = false
        if (profileIdc in PROFILES_WITH_CHROMA_INFO) {
            chromaFormatIdc = r.ue()
            if (chromaFormatIdc > 3) return null
            if (chromaFormatIdc == 3) separateColourPlane = r.bit() == 1
            r.ue() // luma depth
            r.ue() // chroma depth
            r.skip(1) // qpprime_y_zero_transform_bypass
            if (r.bit() == 1) { // seq_scaling_matrix_present
                // The first six lists are 4x4 (16 entries) and the rest 8x8 (64). 4:4:4 carries 12
                // lists instead of 8.
                val lists = if (chromaFormatIdc == 3) 12 else 8
                for (i in 0 until lists) {
                    if (r.bit() == 1) skipScalingList(r, if (i < 6) 16 else 64)
                }
            }
        }

        r.ue() // log2_max_frame_num
        when (r.ue()) { // pic_order_cnt_type
            0 -> r.ue() // log2_max_pic_order_cnt_lsb
            1 -> {
                r.skip(1) // delta_pic_order_always_zero
                r.se() // offset_for_non_ref_pic
                r.se() // offset_for_top_to_bottom
                val cycle = r.ue()
                // Caps the loop so a corrupt count cannot force billions of reads.
                if (cycle > 255) return null
                repeat(cycle) { r.se() }
            }
            else -> Unit
        }

        r.ue() // max_num_ref_frames
        r.skip(1) // gaps_in_frame_num_allowed

        // Long arithmetic, so an extreme ue value cannot overflow before the range check.
        val mbsWide = r.ue() + 1L
        val mapUnitsHigh = r.ue() + 1L
        val frameMbsOnly = r.bit()
        if (frameMbsOnly == 0) r.skip(1) // mb_adaptive_frame_field
        r.skip(1) // direct_8x8_inference

        var left = 0L
        var right = 0L
        var top = 0L
        var bottom = 0L
        if (r.bit() == 1) { // frame_cropping
            left = r.ue().toLong()
            right = r.ue().toLong()
            top = r.ue().toLong()
            bottom = r.ue().toLong()
        }

        // Cropping units depend on chroma subsampling. Monochrome, 4:4:4 and separate colour
        // planes crop luma-sized units; 4:2:0 and 4:2:2 crop horizontally in steps of two.
        val subWidth = if (chromaFormatIdc == 1 || chromaFormatIdc == 2) 2 else 1
        val heightAdjust = if (chromaFormatIdc == 1) 1 else 0 // SubHeightC = 2 only for 4:2:0
        // Without frame_mbs_only, each map unit spans two macroblock rows, so heights and vertical
        // crops double.
        val subHeight = 2 - frameMbsOnly
        // For 1920x1080 4:2:0 progressive: mbsWide 120 and mapUnitsHigh 68 with bottom crop 4 give
        // width 1920 and height 1088 - 2*4 = 1080.
        val width = 16 * mbsWide -
                (if (separateColourPlane) 1 else subWidth) * (left + right)
        val height = 16 * mapUnitsHigh * subHeight -
                subHeight * (if (separateColourPlane) 1 else heightAdjust + 1) * (top + bottom)
        // Oversized crops give zero or negative sizes, which are rejected here.
        if (width !in 1L..MAX_DIMENSION || height !in 1L..MAX_DIMENSION) return null
        return Size(width.toInt(), height.toInt())
    }

    private fun skipScalingList(r: BitReader, size: Int) {
        var last = 8
        var next = 8
        repeat(size) {
            // Once next reaches zero, no further deltas are read for this list.
            if (next != 0) next = (last + r.se() + 256) % 256
            if (next != 0) last = next
        }
    }

    /** Strips emulation-prevention bytes: 0x00 0x00 0x03 becomes 0x00 0x00. */
    private fun unescape(nal: ByteArray, from: Int): ByteArray {
        val out = ByteArray(nal.size - from)
        var length = 0
        var zeros = 0
        for (i in from until nal.size) {
            val b = nal[i].toInt() and 0xff
            // The run resets after a dropped 0x03, so a following 00 00 is counted afresh.
            if (zeros >= 2 && b == 3) {
                zeros = 0
                continue
            }
            zeros = if (b == 0) zeros + 1 else 0
            out[length++] = b.toByte()
        }
        return out.copyOf(length)
    }

    private class EndOfData : RuntimeException()

    private class BitReader(private val data: ByteArray) {
        private var position = 0

        fun bit(): Int {
            val byte = position ushr 3
            if (byte >= data.size) throw EndOfData()
            val value = (data[byte].toInt() ushr (7 - (position and 7))) and 1
            position++
            return value
        }

        fun bits(count: Int): Int {
            var value = 0
            repeat(count) { value = (value shl 1) or bit() }
            return value
        }

        fun skip(count: Int) = repeat(count) { bit() }

        fun ue(): Int {
            var zeros = 0
            while (bit() == 0) {
                // More than 31 leading zeros cannot give an Int value, so the data is treated as
                // corrupt.
                if (++zeros > 31) throw EndOfData()
            }
            if (zeros == 0) return 0
            // Bits 00101 give two zeros and suffix 01, so the value is 3 + 1 = 4.
            val value = (1L shl zeros) - 1 + bits(zeros)
            if (value > Int.MAX_VALUE) throw EndOfData()
            return value.toInt()
        }

        fun se(): Int {
            val value = ue()
            // Maps 1, 2, 3, 4 to 1, -1, 2, -2.
            return if (value and 1 == 1) (value + 1) / 2 else -(value / 2)
        }
    }

    private const val MAX_DIMENSION = 16_384

    private val PROFILES_WITH_CHROMA_INFO = setOf(100, 110, 122, 244, 44, 83, 86, 118, 128, 138, 139, 134, 135)
}
