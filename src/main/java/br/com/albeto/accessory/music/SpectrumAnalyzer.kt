package br.com.albeto.accessory.music

import kotlin.math.cos
import kotlin.math.sqrt

/**
 * The FFT behind the spectrum effect: a Hann-windowed [AudioFeatures.fft] over fixed-size input,
 * one magnitude per frequency bin, scaled by 4 / [size].
 */
class SpectrumAnalyzer(val size: Int) {
    init {
        // size and (size - 1) is zero only for powers of two, e.g. 8 and 7 share no bits; 6 and 5
        // do.
        require(size >= 2 && size and (size - 1) == 0) { "FFT size must be a power of two" }
    }

    /**
     * Symmetric Hann window: dividing by size - 1 makes both end samples exactly zero, and size >=
     * 2 keeps that divisor nonzero.
     */
    private val window = DoubleArray(size) { i -> 0.5 - 0.5 * cos(2.0 * Math.PI * i / (size - 1)) }
    private val re = DoubleArray(size)
    private val im = DoubleArray(size)
    private val out = FloatArray(size / 2)

    /** [size]/2 magnitudes; the returned array is reused across calls. */
    fun magnitudes(samples: FloatArray): FloatArray {
        require(samples.size == size) { "expected $size samples, got ${samples.size}" }
        for (i in 0 until size) {
            re[i] = samples[i] * window[i]
            // im still holds the previous call's output, and the input is real, so it must be
            // cleared.
            im[i] = 0.0
        }
        AudioFeatures.fft(re, im)
        val scale = 4.0 / size
        // For real input the upper half of the bins mirrors the lower half, so only size / 2 are
        // kept.
        for (i in 0 until size / 2) {
            out[i] = (sqrt(re[i] * re[i] + im[i] * im[i]) * scale).toFloat()
        }
        return out
    }
}
