/*
 * Splits H.264 Annex B buffers at 00 00 01 start codes into NalUnit spans. inspect turns those
 * spans into presence flags for parameter sets, IDR and reference slices. Callers pass that
 * AccessUnitInfo on to copy SPS/PPS out, or to find and parse the SPS. To read a single unit, rbsp
 * strips emulation-prevention bytes and a BitReader reads slice_type or the SPS prefix, which
 * gives profile, level and cropped size. A BitstreamException from a malformed unit becomes null.
 */
package com.albeto.bikelink.video

import com.albeto.bikelink.util.u8

internal object H264 {
  const val NAL_SLICE = 1
  const val NAL_IDR = 5
  const val NAL_SPS = 7
  const val NAL_PPS = 8

  // profile_idc of the Baseline profile.
  const val PROFILE_BASELINE = 66

  // Annex B start code; a fresh array on every read so callers may not corrupt it.
  val START_CODE: ByteArray
    get() = byteArrayOf(0, 0, 0, 1)

  /**
   * A four-byte code matches at its last three bytes; its leading zero is trimmed from the
   * previous unit by addUnit, and bytes before the first code are ignored. E.g. 00 00 00 01 67 xx
   * 00 00 01 68 yy gives units at offsets 4 and 9, each 2 bytes long.
   */
  fun nalUnits(au: ByteArray): List<NalUnit> {
    val units = ArrayList<NalUnit>()
    var i = 0
    var start = -1
    while (i + 2 < au.size) {
      if (au[i] == 0.toByte() && au[i + 1] == 0.toByte() && au[i + 2] == 1.toByte()) {
        if (start >= 0) addUnit(units, au, start, i)
        start = i + 3
        i += 3
      } else {
        i++
      }
    }
    if (start >= 0) addUnit(units, au, start, au.size)
    return units
  }

  private fun addUnit(units: MutableList<NalUnit>, au: ByteArray, start: Int, limit: Int) {
    var end = limit
    // Trailing zeros are dropped, so a unit that is all zeros or empty is not added.
    while (end > start && au[end - 1] == 0.toByte()) end--
    if (end <= start) return
    val header = au.u8(start)
    // E.g. header 0x65 gives type 5 (low five bits) and refIdc 3 (the two bits above).
    units += NalUnit(start, end - start, header and 0x1F, (header ushr 5) and 0x03)
  }

  fun inspect(au: ByteArray): AccessUnitInfo {
    val units = nalUnits(au)
    var sps = false
    var pps = false
    var idr = false
    var slice = false
    // True only if both an SPS and a PPS come before the first IDR unit.
    var spsIdr = false
    var referenceSlice = false
    for (unit in units) {
      // Other unit types only appear in the returned unit list.
      when (unit.type) {
        NAL_SPS -> sps = true
        NAL_PPS -> pps = true
        NAL_IDR -> {
          // Only the first IDR unit decides whether the parameter sets precede it.
          if (!idr) spsIdr = sps && pps
          idr = true
          slice = true
          referenceSlice = true
        }
        NAL_SLICE -> {
          slice = true
          // Once set by any earlier reference unit, later non-reference slices never clear it.
          referenceSlice = referenceSlice || unit.refIdc != 0
        }
      }
    }
    return AccessUnitInfo(units, sps, pps, idr, slice, spsIdr, referenceSlice)
  }

  /**
   * Copies SPS and PPS units in stream order, each behind 00 00 00 01, or returns null if there
   * are none. E.g. a 10-byte SPS and a 4-byte PPS give 22 bytes.
   */
  fun extractParameterSets(au: ByteArray, info: AccessUnitInfo): ByteArray? {
    val sets = info.nalUnits.filter { it.type == NAL_SPS || it.type == NAL_PPS }
    if (sets.isEmpty()) return null
    val size = sets.sumOf { 4 + it.length }
    val bytes = ByteArray(size)
    var offset = 0
    for (unit in sets) {
      // The three prefix bytes before this one are already zero from allocation.
      bytes[offset + 3] = 1
      au.copyInto(bytes, offset + 4, unit.offset, unit.offset + unit.length)
      offset += 4 + unit.length
    }
    return bytes
  }

  // Skips first_mb_in_slice and reads slice_type (ue(v), 0..9), folded into 0..4.
  fun sliceType(au: ByteArray, unit: NalUnit): Int? =
    try {
      val bits = BitReader(rbsp(au, unit, 16))
      bits.ue()
      // E.g. slice_type 7 folds to 2.
      bits.ue() % 5
    } catch (_: BitstreamException) {
      null
    }

  fun parseSps(au: ByteArray, unit: NalUnit): SpsInfo? =
    try {
      parseSpsRbsp(BitReader(rbsp(au, unit, 4096)))
    } catch (_: BitstreamException) {
      null
    }

  /**
   * The default argument rescans the buffer; passing an existing info avoids this. Only the first
   * SPS unit is parsed.
   */
  fun findSps(au: ByteArray, info: AccessUnitInfo = inspect(au)): SpsInfo? {
    val unit = info.nalUnits.firstOrNull { it.type == NAL_SPS } ?: return null
    return parseSps(au, unit)
  }

  /**
   * These profile_idc values add chroma, bit depth and scaling-list fields before
   * log2_max_frame_num.
   */
  private val HIGH_PROFILES =
    setOf(100, 110, 122, 244, 44, 83, 86, 118, 128, 138, 139, 134, 135)

  // The prefix walk of ITU-T H.264 7.3.2.1.1 - the only fields needed to learn
  // the coded size.
  private fun parseSpsRbsp(bits: BitReader): SpsInfo {
    val profileIdc = bits.bits(8)
    bits.bits(8) // constraint flags
    val levelIdc = bits.bits(8)
    var chromaFormatIdc = 1
    bits.ue() // seq_parameter_set_id
    if (profileIdc in HIGH_PROFILES) {
      chromaFormatIdc = bits.ue()
      if (chromaFormatIdc == 3) bits.bits(1) // separate_colour_plane_flag
      bits.ue() // bit_depth_luma_minus8
      bits.ue() // bit_depth_chroma_minus8
      bits.bits(1) // qpprime_y_zero_transform_bypass_flag
      val hasScalingLists = bits.bits(1)
      if (hasScalingLists == 1) {
        // The first six lists are 4x4 (16 entries); the rest are 8x8 (64).
        val count = if (chromaFormatIdc == 3) 12 else 8
        for (i in 0 until count) {
          if (bits.bits(1) == 1) {
            val size = if (i < 6) 16 else 64
            skipScalingList(bits, size)
          }
        }
      }
    }
    bits.ue() // log2_max_frame_num_minus4
    val picOrderCntType = bits.ue()
    when (picOrderCntType) {
      0 -> bits.ue() // log2_max_pic_order_cnt_lsb_minus4
      1 -> {
        bits.bits(1) // delta_pic_order_always_zero_flag
        bits.se() // offset_for_non_ref_pic
        bits.se() // offset_for_top_to_bottom_field
        val refFrames = bits.ue()
        // Caps the loop count at the spec's 0..255 range, so a corrupt value cannot force a huge
        // read loop.
        if (refFrames > 255) throw BitstreamException()
        for (i in 0 until refFrames) bits.se()
      }
    }
    bits.ue() // max_num_ref_frames
    bits.bits(1) // gaps_in_frame_num_value_allowed_flag
    val picWidthInMbsMinus1 = bits.ue()
    val picHeightInMapUnitsMinus1 = bits.ue()
    val frameMbsOnly = bits.bits(1)
    if (frameMbsOnly == 0) bits.bits(1) // mb_adaptive_frame_field_flag
    bits.bits(1) // direct_8x8_inference_flag
    var cropLeft = 0
    var cropRight = 0
    var cropTop = 0
    var cropBottom = 0
    if (bits.bits(1) == 1) {
      cropLeft = bits.ue()
      cropRight = bits.ue()
      cropTop = bits.ue()
      cropBottom = bits.ue()
    }

    // Table 6-1; monochrome has no chroma subsampling, so its crop units are 1.
    val subWidthC: Int
    val subHeightC: Int
    when (chromaFormatIdc) {
      1 -> {
        subWidthC = 2
        subHeightC = 2
      }
      2 -> {
        subWidthC = 2
        subHeightC = 1
      }
      3 -> {
        subWidthC = 1
        subHeightC = 1
      }
      else -> {
        subWidthC = 1
        subHeightC = 1
      }
    }
    val cropUnitX = subWidthC
    // Field coding (frame_mbs_only 0) doubles both the vertical crop unit and the map-unit height.
    val cropUnitY = subHeightC * (2 - frameMbsOnly)
    val mbsWide = picWidthInMbsMinus1 + 1
    val mbsHigh = picHeightInMapUnitsMinus1 + 1
    if (mbsWide > 4096 || mbsHigh > 4096) throw BitstreamException()
    // E.g. 4:2:0 progressive with 120x68 macroblocks codes 1920x1088; crop_bottom 4 removes 2*4
    // rows, giving 1080.
    val width = mbsWide * 16 - cropUnitX * (cropLeft + cropRight)
    val height = mbsHigh * 16 * (2 - frameMbsOnly) - cropUnitY * (cropTop + cropBottom)
    if (width <= 0 || height <= 0) throw BitstreamException()
    return SpsInfo(profileIdc, levelIdc, width, height)
  }

  /**
   * Reads the delta_scale values only to advance the reader. Once nextScale reaches 0, the
   * remaining entries read no bits.
   */
  private fun skipScalingList(bits: BitReader, size: Int) {
    var lastScale = 8
    var nextScale = 8
    for (j in 0 until size) {
      if (nextScale != 0) {
        val delta = bits.se()
        nextScale = (lastScale + delta + 256) % 256
      }
      lastScale = if (nextScale == 0) lastScale else nextScale
    }
  }

  // Strips emulation-prevention bytes (7.4.1) from the payload after the NAL
  // header, copying at most [maxBytes].
  private fun rbsp(au: ByteArray, unit: NalUnit, maxBytes: Int): ByteArray {
    val out = ByteArray(minOf(unit.length - 1, maxBytes).coerceAtLeast(0))
    var o = 0
    var zeros = 0
    var i = unit.offset + 1
    val end = unit.offset + unit.length
    while (i < end && o < out.size) {
      val b = au[i]
      // Drops a 03 that follows two zeros and resets the count. E.g. 00 00 03 01 becomes 00 00 01.
      if (zeros >= 2 && b == 3.toByte()) {
        zeros = 0
      } else {
        out[o++] = b
        zeros = if (b == 0.toByte()) zeros + 1 else 0
      }
      i++
    }
    // Trims to the written length, since dropped bytes leave the buffer short.
    return out.copyOf(o)
  }
}
