package com.albeto.videohost.engine

/**
 * Events from one encoding session. [onParameterSets] carries the Annex-B
 * parameter sets; [onAccessUnit] carries one encoded access unit and whether
 * it is a key frame; [onError] reports an encoder failure.
 */
interface EncoderEvents {
    /**
     * keyFrame marks a unit a decoder can start from without earlier units.
     */
    fun onAccessUnit(data: ByteArray, keyFrame: Boolean)
    fun onError(detail: String)
    fun onParameterSets(annexB: ByteArray)
}
