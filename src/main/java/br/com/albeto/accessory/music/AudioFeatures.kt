package br.com.albeto.accessory.music

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Extração de features do áudio capturado: RMS (nível) e magnitude por banda via FFT (bass/
 * mid/treble) — a base para o efeito **Musical** com sonorização real da captura.
 */
internal object AudioFeatures {
    const val MIN_HZ = 20.0
    const val BASS_MAX_HZ = 250.0
    const val MID_MAX_HZ = 4000.0
    const val TREBLE_MAX_HZ = 16000.0

    /** RMS (0..1, linear) de um lote de amostras PCM 16-bit. */
    @JvmStatic
    fun rms(samples: ShortArray, offset: Int = 0, count: Int = samples.size - offset): Double {
        // An empty or negative count returns 0 instead of dividing by zero.
        if (count <= 0) return 0.0
        var s = 0.0
        for (i in offset until offset + count) {
            // Dividing by 32768 maps -32768 to exactly -1.0, while the positive maximum stays just
            // below 1.
            val v = samples[i] / 32768.0
            s += v * v
        }
        return sqrt(s / count)
    }

    /** Magnitudes da metade positiva do espectro. Tamanho deve ser potência de 2. */
    @JvmStatic
    fun magnitudes(samples: FloatArray): FloatArray =
        SpectrumAnalyzer(samples.size).magnitudes(samples)

    /** FFT radix-2 in-place (Cooley–Tukey). */
    @JvmStatic
    fun fft(re: DoubleArray, im: DoubleArray) {
        val n = re.size
        // n and (n - 1) == 0 holds only for powers of two; n = 1 passes.
        require(im.size == n && n >= 1 && (n and (n - 1)) == 0) { "FFT size must be a power of two" }
        // Bit-reversal reordering. Swapping only when i < j swaps each pair once.
        var j = 0
        for (i in 1 until n) {
            var bit = n shr 1
            while (j and bit != 0) { j = j xor bit; bit = bit shr 1 }
            j = j xor bit
            if (i < j) {
                var t = re[i]; re[i] = re[j]; re[j] = t
                t = im[i]; im[i] = im[j]; im[j] = t
            }
        }
        var len = 2
        while (len <= n) {
            // The negative angle gives the forward transform. No 1/n scaling is applied.
            val a = -2.0 * PI / len
            val wc = cos(a); val ws = sin(a)
            var i = 0
            while (i < n) {
                var cr = 1.0; var ci = 0.0
                for (k in 0 until len / 2) {
                    val u = re[i + k]; val v = im[i + k]
                    val tr = re[i + k + len / 2] * cr - im[i + k + len / 2] * ci
                    val ti = re[i + k + len / 2] * ci + im[i + k + len / 2] * cr
                    re[i + k + len / 2] = u - tr; im[i + k + len / 2] = v - ti
                    re[i + k] += tr; im[i + k] += ti
                    // The twiddle factor advances by a rotation instead of calling cos/sin for
                    // each k.
                    val ncr = cr * wc - ci * ws; ci = cr * ws + ci * wc; cr = ncr
                }
                i += len
            }
            len = len shl 1
        }
    }

    /** Níveis (RMS por banda) a partir das magnitudes de um quadro. */
    @JvmStatic
    fun bands(mags: FloatArray, sampleRate: Int): BandLevels {
        // This assumes mags is half the FFT size. For example, 44100 Hz with 512 bins gives
        // 44100/1024 ≈ 43.07 Hz per bin.
        val binHz = sampleRate.toDouble() / (mags.size * 2)
        var b = 0.0; var m = 0.0; var t = 0.0
        var bn = 0; var mn = 0; var tn = 0
        for (i in mags.indices) {
            val hz = i * binHz
            val p = mags[i].toDouble().let { it * it }
            when {
                // Bins below 20 Hz, including DC, and those at or above 16 kHz belong to no band.
                hz < MIN_HZ -> {}
                hz < BASS_MAX_HZ -> { b += p; bn++ }
                hz < MID_MAX_HZ -> { m += p; mn++ }
                hz < TREBLE_MAX_HZ -> { t += p; tn++ }
            }
        }
        return BandLevels(
            bass = if (bn > 0) sqrt(b / bn) else 0.0,
            mid = if (mn > 0) sqrt(m / mn) else 0.0,
            treble = if (tn > 0) sqrt(t / tn) else 0.0,
        )
    }
}
