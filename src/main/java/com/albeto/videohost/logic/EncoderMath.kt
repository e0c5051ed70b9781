package com.albeto.videohost.logic

import kotlin.math.roundToLong

/** Arithmetic for the encoder settings derived from the link's stream settings. */
object EncoderMath {
    /**
     * The quality factor as a usable multiplier: a factor that is not a positive finite number
     * would give a zero, negative or undefined bitrate, so it counts as 1.0 (native).
     */
    fun sanitizedQualityFactor(factor: Double): Double =
        if (factor.isFinite() && factor > 0.0) factor else 1.0

    /** [bitrateBps] times [factor], rounded and kept within 1..Int.MAX_VALUE. */
    fun scaledBitrate(bitrateBps: Int, factor: Double): Int =
        (bitrateBps * factor).roundToLong().coerceIn(1L, Int.MAX_VALUE.toLong()).toInt()
}
