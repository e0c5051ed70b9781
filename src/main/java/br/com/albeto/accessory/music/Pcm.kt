package br.com.albeto.accessory.music

import kotlin.math.log10
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sqrt
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/**
 * Pure 16-bit little-endian PCM → amplitude conversion, with no Android types.
 *
 * The captured mix arrives as 16-bit little-endian shorts; these turn those bytes into a level.
 */
object Pcm {
    /**
     * Reads the 16-bit little-endian short at [p] (low byte first): the wire format of the mix.
     */
    private fun le16(b: ByteArray, p: Int): Int =
        (((b[p + 1].toInt() shl 8) or (b[p].toInt() and 0xFF)).toShort()).toInt()

    /**
     * Converts `len` bytes of 16-bit little-endian PCM at [off] down to a new mono [ShortArray] by
     * averaging the interleaved [channels], so the level stays comparable between a mono and a
     * stereo mix. The array holds `len / (channels * 2)` shorts.
     */
    @JvmStatic
    fun monoFromLe16(bytes: ByteArray, off: Int, len: Int, channels: Int): ShortArray {
        // A zero or negative channel count is treated as mono, which avoids dividing by zero.
        val ch = max(1, channels)
        // A trailing partial frame is dropped; e.g. 10 stereo bytes give 2 frames, and the last 2
        // bytes are ignored.
        val frames = max(0, len) / (ch * 2)
        val out = ShortArray(frames)
        var p = off
        for (i in 0 until frames) {
            var sum = 0
            for (c in 0 until ch) {
                sum += le16(bytes, p)
                p += 2
            }
            // The average of shorts always fits a short, and integer division truncates toward
            // zero.
            out[i] = (sum / ch).toShort()
        }
        return out
    }

    /** RMS of [samples], normalized to 0..1. Pass a [count] to read back only a filled sub-range. */
    @JvmStatic
    fun rms(samples: ShortArray, count: Int = samples.size): Double {
        val n = count.coerceIn(0, samples.size)
        if (n == 0) return 0.0
        var sum = 0.0
        for (i in 0 until n) {
            // Dividing by 32768 maps -32768 to -1.0, and the positive peak lands just under 1.0.
            val v = samples[i] / 32768.0
            sum += v * v
        }
        return sqrt(sum / n)
    }

    /** Sum of the squares of the normalized 16-bit little-endian shorts at [off] for `len` bytes. */
    @JvmStatic
    fun sumSquaresLe16(bytes: ByteArray, off: Int, len: Int): Double {
        var sum = 0.0
        var p = off
        // An odd length drops the last byte; e.g. len 5 reads 4 bytes.
        val end = off + (max(0, len) / 2) * 2
        while (p < end) {
            val v = le16(bytes, p) / 32768.0
            sum += v * v
            p += 2
        }
        return sum
    }

    /**
     * Converts a normalized RMS (0..1) to dBFS (0 at full scale, negative below). A (near) silent
     * frame floors at -120 rather than -∞, which a log of 0 would give.
     */
    @JvmStatic
    fun dbfs(rms: Double): Int {
        // 1e-6 is exactly -120 dBFS, so the floor lines up with the clamp below; e.g. rms 0.5
        // gives -6.
        if (rms <= 1e-6) return -120
        return (20.0 * log10(rms)).roundToInt().coerceAtLeast(-120)
    }
}
