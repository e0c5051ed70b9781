package com.albeto.videohost.engine

import com.albeto.videohost.EncoderConfigLevel

/** An encoder at the config level that accepted it, paired with its input target. */
class CreatedEncoder(
    val encoder: RawEncoder,
    val inputTarget: EncoderInputTarget,
    val level: EncoderConfigLevel,
)
