package com.albeto.videohost.engine

/**
 * Marker for a target that feeds the encoder's input.
 */
interface EncoderInputTarget
