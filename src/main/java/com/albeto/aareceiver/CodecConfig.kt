package com.albeto.aareceiver

/**
 * Codec configuration. Wraps the raw Annex-B blob and splits it into NAL units.
 */
class CodecConfig(val annexB: ByteArray) {
    /**
     * Split once on first access and cached; sps and pps rescan this list on every read.
     */
    val nalUnits: List<ByteArray> by lazy { AnnexB.split(annexB) }

    /** The first SPS (NAL type 7), or null if none is present. */
    val sps: ByteArray?
        get() = nalUnits.firstOrNull { AnnexB.nalType(it) == AnnexB.NAL_SPS }

    /** The first PPS (NAL type 8), or null if none is present. */
    val pps: ByteArray?
        get() = nalUnits.firstOrNull { AnnexB.nalType(it) == AnnexB.NAL_PPS }
}
