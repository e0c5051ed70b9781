package com.albeto.videohost.logic

/**
 * The Annex B parameter sets (SPS/PPS) carried in an access unit, owned
 * outright so they outlive the buffer they were parsed from.
 */
class ParameterSets(val sps: ByteArray, val pps: ByteArray) {
    /** Value equality: the buffers are distinct instances across builds. */
    fun sameAs(other: ParameterSets?): Boolean =
        other != null && sps.contentEquals(other.sps) && pps.contentEquals(other.pps)

    companion object {
        /**
         * The SPS and PPS carried in [annexB], or null when either is absent or the
         * access unit is not Annex B. The bytes are copied out so the result does
         * not alias the caller's buffer.
         */
        fun parse(annexB: ByteArray): ParameterSets? {
            // A buffer that is not Annex B yields null before any NAL is scanned.
            if (!AnnexB.startsWithStartCode(annexB)) return null
            var sps: ByteArray? = null
            var pps: ByteArray? = null
            AnnexB.forEachNal(annexB) { start, end ->
                // NAL type 7 is the SPS, 8 the PPS; the first of each wins.
                when (AnnexB.nalType(annexB[start])) {
                    // The ranges are copied so the result does not alias annexB.
                    7 -> if (sps == null) sps = annexB.copyOfRange(start, end)
                    8 -> if (pps == null) pps = annexB.copyOfRange(start, end)
                }
            }
            // Both sets are required. An access unit with only one of them yields null.
            return ParameterSets(sps ?: return null, pps ?: return null)
        }
    }
}
