package com.albeto.videohost.engine

/**
 * Description of the stream the decoder must configure itself for.
 */
class DecoderSpec(
    val width: Int,
    val height: Int,
    val sps: ByteArray,
    val pps: ByteArray,
    val maxInputSize: Int,
)
