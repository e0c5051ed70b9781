package br.com.albeto.turnbyturn.h264

import br.com.albeto.turnbyturn.render.I420Frame

/**
 * A minimal **I_PCM** H.264 encoder (pure Kotlin, no native dependencies).
 *
 * Every coded macroblock is **I_PCM**: the raw pixel samples are written straight
 * into the bitstream, byte-aligned. There is no transform, no quantization and no
 * prediction inside a coded macroblock.
 *
 * Scope:
 *  - Baseline-profile SPS/PPS + Annex-B framing.
 *  - IDR frames: all macroblocks are I_PCM.
 *  - **P_SKIP delta frames** via [encodeDelta]: every macroblock that matches the
 *    previous frame is part of a skip run and only changed macroblocks are sent
 *    as I_PCM.
 *
 * Thread-safety: not thread-safe. Feed frames from a single thread/coroutine.
 */
class PcmH264Encoder(
    val width: Int,
    val height: Int,
    private val config: Config = Config(),
) {

    /** Tunables for the PCM encoder. */
    data class Config(
        /** SPS level_idc. */
        val levelIdc: Int = 31,
        /**
         * Include a minimal VUI (colour description and bitstream restrictions)
         * in the SPS.
         */
        val writeVui: Boolean = true,
        /** log2_max_frame_num_minus4 + 4. 8 gives a 256-frame wrap window. */
        val log2MaxFrameNum: Int = 8,
    )

    /**
     * Width 1080 gives 68 macroblocks and a codedWidth of 1088.
     */
    val mbWidth: Int = (width + 15) / 16
    val mbHeight: Int = (height + 15) / 16
    /** Coded width, rounded up to a macroblock boundary. */
    val codedWidth: Int = mbWidth * 16
    /** Coded height, rounded up to a macroblock boundary. */
    val codedHeight: Int = mbHeight * 16
    private val mbCount = mbWidth * mbHeight

    /** Bitstream state for P slices. */
    private var frameNum = 0
    private var idrPicId = 0
    private var reference: Planes? = null

    /** True once an IDR has been encoded, i.e. a reference frame exists for P frames. */
    val hasReference: Boolean get() = reference != null

    /** Macroblocks coded in the most recent P frame. */
    var lastChangedMbs: Int = 0
        private set

    init {
        // Even dimensions keep chroma planes exactly half size and the crop offsets whole.
        require(width > 0 && height > 0 && width % 2 == 0 && height % 2 == 0) {
            "width/height must be positive and even, got ${width}x$height"
        }
        // log2_max_frame_num_minus4 is limited to 0..12 by the standard.
        require(config.log2MaxFrameNum in 4..16)
    }

    /** Encodes an Annex-B SPS (with start code), for senders that want it separately. */
    fun sps(): ByteArray = nal(NAL_REF_HIGH, NAL_SPS, spsRbsp())

    /** Encodes an Annex-B PPS (with start code). */
    fun pps(): ByteArray = nal(NAL_REF_HIGH, NAL_PPS, ppsRbsp())

    /**
     * Encodes [frame] (converted to a 16-aligned I420 buffer internally) as a
     * standalone IDR access unit and seeds the P-frame reference. When
     * [withParameterSets] is true the SPS+PPS are prepended so the unit is
     * self-contained.
     */
    fun encodeIdr(frame: I420Frame, withParameterSets: Boolean = true): ByteArray {
        val planes = Planes.from(frame, codedWidth, codedHeight)

        // Each IDR restarts frame_num, so the next P frame sends 1.
        frameNum = 0
        // About 390 bytes per macroblock covers 384 samples (256 luma and 2 x 64 chroma) plus
        // mb_type and alignment. For 1280x720 that is 3600 MBs, or 1,404,064 bytes.
        val writer = BitWriter(mbCount * 390 + 64)
        sliceHeader(writer, idr = true)
        repeat(mbCount) { mb ->
            writer.ue(MB_TYPE_I_PCM_IN_I)
            pcm(writer, planes, mb)
        }
        writer.trailingBits()
        // idr_pic_id ping-pongs so two consecutive IDRs never share an id.
        idrPicId = (idrPicId + 1) % 2
        reference = planes

        val slice = nal(NAL_REF_HIGH, NAL_IDR, writer.toByteArray())
        return if (withParameterSets) sps() + pps() + slice else slice
    }

    /**
     * Re-emits the previous frame (the reference currently held) as a frame of
     * all-skip P macroblocks. Throws [IllegalStateException] if called before the
     * first IDR.
     */
    fun encodeRepeat(): ByteArray {
        // Passing the held reference as the new planes leaves the reference unchanged, and every
        // macroblock is skipped.
        val reference = checkNotNull(reference) { "encodeIdr first" }
        val changed = BooleanArray(mbCount) // none
        return encodeP(reference, changed)
    }

    /**
     * Encodes [frame] as a P access unit using **P_SKIP** wherever it matches the
     * previous frame. Every macroblock that is identical to the reference is part
     * of a `mb_skip_run`; only the changed macroblocks are coded as I_PCM inside
     * that P slice. Throws [IllegalStateException] if called before the first IDR.
     */
    fun encodeDelta(frame: I420Frame): ByteArray {
        val reference = checkNotNull(reference) { "encodeIdr first" }
        val planes = Planes.from(frame, codedWidth, codedHeight)
        // Compares against the padded planes, so edge padding outside the visible area never
        // counts as a change.
        val changed = BooleanArray(mbCount) { mb -> !sameMb(reference, planes, mb) }
        return encodeP(planes, changed)
    }

    private fun encodeP(planes: Planes, changed: BooleanArray): ByteArray {
        // Wraps modulo 2^log2MaxFrameNum. With the default 8 the sequence runs 254, 255, 0.
        frameNum = (frameNum + 1) % (1 shl config.log2MaxFrameNum)
        val coded = changed.count { it }
        lastChangedMbs = coded
        // Sized by coded macroblocks only, so mostly-skipped frames allocate little.
        val writer = BitWriter(coded * 390 + 64)
        sliceHeader(writer, idr = false)
        var skipRun = 0
        for (mb in 0 until mbCount) {
            if (!changed[mb]) { skipRun++; continue }
            // The run must come before every coded macroblock, even when it is 0, because CAVLC P
            // slices read mb_skip_run ahead of each non-skipped macroblock.
            writer.ue(skipRun)   // mb_skip_run preceding this coded MB
            skipRun = 0
            writer.ue(MB_TYPE_I_PCM_IN_P)
            pcm(writer, planes, mb)
        }
        // An all-skip frame encodes as a single mb_skip_run equal to mbCount and no coded
        // macroblocks; a run of zero after the last coded macroblock is not written.
        if (skipRun > 0) writer.ue(skipRun) // trailing skips (may be an all-skip frame)
        writer.trailingBits()
        // P frames become the next reference. The nonzero nal_ref_idc and sliding-window marking
        // with max_num_ref_frames = 1 keep the decoder's reference in step with this field.
        reference = planes
        return nal(NAL_REF_LOW, NAL_NON_IDR, writer.toByteArray())
    }

    // ---- Parameter sets ----

    private fun spsRbsp(): ByteArray {
        val w = BitWriter(64)
        w.u(PROFILE_BASELINE, 8)        // profile_idc
        w.u(0b11000000, 8)              // constraint sets 0 and 1 (baseline)
        w.u(config.levelIdc, 8)         // level_idc
        w.ue(0)                         // seq_parameter_set_id
        w.ue(config.log2MaxFrameNum - 4)     // log2_max_frame_num_minus4
        w.ue(2)                         // pic_order_cnt_type = 2 (output order == decode order)
        w.ue(1)                         // max_num_ref_frames
        w.u1(false)                     // gaps_in_frame_num_allowed
        w.ue(mbWidth - 1)               // pic_width_in_mbs_minus1
        w.ue(mbHeight - 1)              // pic_height_in_map_units_minus1
        w.u1(true)                      // frame_mbs_only_flag
        w.u1(true)                      // direct_8x8_inference_flag
        // Crop offsets are in 2-pixel units for 4:2:0 frame-only streams. Height 1080 gives
        // codedHeight 1088, so cropBottom = 4 and 8 lines are removed.
        val cropRight = (codedWidth - width) / 2
        val cropBottom = (codedHeight - height) / 2
        val cropping = cropRight > 0 || cropBottom > 0
        w.u1(cropping)
        if (cropping) {
            w.ue(0); w.ue(cropRight); w.ue(0); w.ue(cropBottom) // frame crop offsets (4:2:0 units)
        }
        w.u1(config.writeVui)
        if (config.writeVui) vui(w)
        w.trailingBits()
        return w.toByteArray()
    }

    /**
     * A minimal VUI: limited-range SMPTE 170M (BT.601) colour description, matching the
     * coefficients of `ArgbToI420`, no timing info, and
     * bitstream restrictions declaring no output reordering.
     */
    private fun vui(w: BitWriter) {
        w.u1(false)                     // aspect_ratio_info_present_flag
        w.u1(false)                     // overscan_info_present_flag
        w.u1(true)                      // video_signal_type_present_flag
        w.u(5, 3)                       // video_format = unspecified
        w.u1(false)                     // video_full_range_flag (0 = limited/TV range)
        w.u1(true)                      // colour_description_present_flag
        w.u(6, 8)                       // colour_primaries = SMPTE 170M (BT.601)
        w.u(6, 8)                       // transfer_characteristics = SMPTE 170M (BT.601)
        w.u(6, 8)                       // matrix_coefficients = SMPTE 170M (BT.601)
        w.u1(false)                     // chroma_loc_info_present_flag
        w.u1(false)                     // timing_info_present_flag (0 = absent; value fields omitted)
        w.u1(false)                     // nal_hrd_parameters_present_flag
        w.u1(false)                     // vcl_hrd_parameters_present_flag
        w.u1(false)                     // pic_struct_present_flag
        w.u1(true)                      // bitstream_restriction_flag
        w.u1(true)                      // motion_vectors_over_pic_boundaries_flag
        w.ue(0)                         // max_bytes_per_pic_denom
        w.ue(0)                         // max_bits_per_mb_denom
        w.ue(15)                        // log2_max_mv_length_horizontal
        w.ue(15)                        // log2_max_mv_length_vertical
        // No reordering and a one-frame buffer match max_num_ref_frames = 1, letting decoders
        // output each frame as soon as it is decoded.
        w.ue(0)                         // max_num_reorder_frames
        w.ue(1)                         // max_dec_frame_buffering
    }

    private fun ppsRbsp(): ByteArray {
        val w = BitWriter(16)
        w.ue(0)                         // pic_parameter_set_id
        w.ue(0)                         // seq_parameter_set_id
        w.u1(false)                     // entropy_coding_mode_flag = CAVLC
        w.u1(false)                     // bottom_field_pic_order_in_frame_present_flag
        w.ue(0)                         // num_slice_groups_minus1
        w.ue(0)                         // num_ref_idx_l0_default_active_minus1
        w.ue(0)                         // num_ref_idx_l1_default_active_minus1
        w.u1(false)                     // weighted_pred_flag
        w.u(0, 2)                       // weighted_bipred_idc
        w.se(0)                         // pic_init_qp_minus26
        w.se(0)                         // pic_init_qs_minus26
        w.se(0)                         // chroma_qp_index_offset
        w.u1(true)                      // deblocking_filter_control_present_flag
        w.u1(false)                     // constrained_intra_pred_flag
        w.u1(false)                     // redundant_pic_cnt_present_flag
        w.trailingBits()
        return w.toByteArray()
    }

    // ---- Slices ----

    private fun sliceHeader(w: BitWriter, idr: Boolean) {
        w.ue(0)                         // first_mb_in_slice
        // All-I slice for IDR, all-P for predicted frames.
        w.ue(if (idr) SLICE_I_ALL else SLICE_P_ALL) // slice_type
        w.ue(0)                         // pic_parameter_set_id
        // frame_num is written with log2MaxFrameNum bits. IDR always sends 0 and P frames count up
        // from 1. With pic_order_cnt_type 2, no POC field follows.
        w.u(if (idr) 0 else frameNum, config.log2MaxFrameNum) // frame_num
        if (idr) w.ue(idrPicId)         // idr_pic_id
        if (!idr) {
            w.u1(false)                 // num_ref_idx_active_override_flag
            w.u1(false)                 // ref_pic_list_modification_flag_l0
        }
        if (idr) {
            w.u1(false)                 // no_output_of_prior_pics_flag
            w.u1(false)                 // long_term_reference_flag
        } else {
            w.u1(false)                 // adaptive_ref_pic_marking_mode_flag
        }
        w.se(0)                         // slice_qp_delta
        // Required here because the PPS sets deblocking_filter_control_present_flag. With
        // deblocking off, decoded pixels match the coded samples that skipped macroblocks copy
        // forward.
        w.ue(1)                         // disable_deblocking_filter_idc = 1 (deblocking off)
    }

    private fun pcm(w: BitWriter, planes: Planes, mb: Int) {
        // PCM samples must start on a byte boundary, so the bits of mb_type are padded with zeros
        // first.
        w.alignZero()                   // pcm_alignment_zero_bit(s)
        // Macroblocks are in raster order. With mbWidth 80, mb 85 is column 5, row 1.
        val mbx = mb % mbWidth
        val mby = mb / mbWidth
        val yStride = codedWidth
        for (y in 0 until 16) {
            val base = (mby * 16 + y) * yStride + mbx * 16
            // Byte-aligned I_PCM samples are written after raising 0 to 1, e.g. 0x00 becomes 1
            // while 0x80 stays 128, so the coded sample can differ from the stored reference by
            // one.
            for (x in 0 until 16) w.byteAligned(pcmSample(planes.y[base + x]))
        }
        val cStride = codedWidth / 2
        for (plane in arrayOf(planes.u, planes.v)) {
            for (y in 0 until 8) {
                val base = (mby * 8 + y) * cStride + mbx * 8
                for (x in 0 until 8) w.byteAligned(pcmSample(plane[base + x]))
            }
        }
    }

    /** Unsigned sample value, clamped to at least 1. */
    private fun pcmSample(b: Byte): Int = (b.toInt() and 0xFF).coerceAtLeast(1)

    /**
     * True if macroblock [mb] is pixel-identical in [a] and [b] (all of Y/Cb/Cr
     * co-located samples equal), so it can be sent as a skipped macroblock.
     */
    private fun sameMb(a: Planes, b: Planes, mb: Int): Boolean {
        val mbx = mb % mbWidth
        val mby = mb / mbWidth
        val yStride = codedWidth
        for (y in 0 until 16) {
            val base = (mby * 16 + y) * yStride + mbx * 16
            for (x in 0 until 16) if (a.y[base + x] != b.y[base + x]) return false
        }
        val cStride = codedWidth / 2
        for (y in 0 until 8) {
            val base = (mby * 8 + y) * cStride + mbx * 8
            for (x in 0 until 8) if (a.u[base + x] != b.u[base + x] || a.v[base + x] != b.v[base + x]) return false
        }
        return true
    }

    private class Planes(val y: ByteArray, val u: ByteArray, val v: ByteArray) {
        companion object {
            /** Copies [f]'s planes into a [cw]x[ch] buffer, replicating edges to pad. */
            fun from(f: I420Frame, cw: Int, ch: Int): Planes {
                val y = pad(f.y, f.width, f.height, cw, ch)
                val u = pad(f.u, f.chromaWidth, f.chromaHeight, cw / 2, ch / 2)
                val v = pad(f.v, f.chromaWidth, f.chromaHeight, cw / 2, ch / 2)
                return Planes(y, u, v)
            }

            private fun pad(src: ByteArray, w: Int, h: Int, pw: Int, ph: Int): ByteArray {
                val out = ByteArray(pw * ph)
                for (y in 0 until ph) {
                    // Rows past the source height repeat the last source row, and columns past the
                    // width repeat that row's last sample. The source rows are read with a stride
                    // equal to w.
                    val srcY = minOf(y, h - 1)
                    System.arraycopy(src, srcY * w, out, y * pw, w)
                    val edge = src[srcY * w + (w - 1)]
                    for (x in w until pw) out[y * pw + x] = edge
                }
                return out
            }
        }
    }

    companion object {
        private const val PROFILE_BASELINE = 66
        private const val NAL_NON_IDR = 1
        private const val NAL_IDR = 5
        private const val NAL_SPS = 7
        private const val NAL_PPS = 8
        private const val NAL_REF_LOW = 2   // nal_ref_idc for P slices
        private const val NAL_REF_HIGH = 3  // nal_ref_idc for parameter sets and IDR slices
        private const val SLICE_P_ALL = 5   // "P slice, all macroblocks are P"
        private const val SLICE_I_ALL = 7   // "I slice, all macroblocks are I"
        private const val MB_TYPE_I_PCM_IN_I = 25
        private const val MB_TYPE_I_PCM_IN_P = 30

        /**
         * Wraps [rbsp] in an Annex-B NAL unit (start code + header), inserting
         * emulation-prevention bytes (00 00 0x -> 00 00 03 0x).
         */
        fun nal(refIdc: Int, type: Int, rbsp: ByteArray): ByteArray {
            // Capacity bound: after an inserted 0x03 the zero count restarts, so at most one
            // escape fits in every two RBSP bytes. A 10-byte RBSP therefore needs at most 10 + 5 +
            // 5 + 1 = 21 bytes, with 5 covering the start code and header byte.
            val out = ByteArray(rbsp.size + 5 + rbsp.size / 2 + 1)
            out[0] = 0; out[1] = 0; out[2] = 0; out[3] = 1 // start code
            out[4] = ((refIdc shl 5) or type).toByte()
            var pos = 5
            var zeros = 0
            for (b in rbsp) {
                val v = b.toInt() and 0xFF
                if (zeros >= 2 && v <= 0x03) {
                    out[pos++] = 0x03
                    zeros = 0
                }
                out[pos++] = b
                // An escaped byte that is itself zero starts a new run of 1, so 00 00 00 00
                // becomes 00 00 03 00 00 03 00.
                zeros = if (v == 0) zeros + 1 else 0
            }
            return out.copyOf(pos)
        }
    }
}
