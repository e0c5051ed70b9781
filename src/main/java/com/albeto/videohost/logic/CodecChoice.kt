package com.albeto.videohost.logic

/**
 * Which decoder to create. A hardware decoder keeps the projected stream off the CPU, so it wins;
 * a software-only one is the last resort.
 */
object CodecChoice {
    /** The preferred candidate in list order, or null when there is none to choose from. */
    fun chooseDecoder(candidates: List<DecoderCandidate>): DecoderCandidate? =
        candidates.firstOrNull { it.isHardwareAccelerated && !it.isSoftwareOnly }
            ?: candidates.firstOrNull { !it.isSoftwareOnly }
            ?: candidates.firstOrNull()
}
