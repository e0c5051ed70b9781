package br.com.albeto.accessory.music

/** PCM conversion and FFT sizing for the Android Visualizer path. */
object VisualizerPcm {
    /**
     * Unsigned 8-bit PCM (128 = silence) as signed 16-bit samples, centered and shifted up by
     * 8 bits. Converts the first [count] bytes, clamped to the array size.
     */
    @JvmStatic
    fun fromWaveform(bytes: ByteArray, count: Int = bytes.size): ShortArray =
        ShortArray(count.coerceIn(0, bytes.size)) {
            (((bytes[it].toInt() and 0xFF) - 128) shl 8).toShort()
        }

    /** The largest power of two that does not exceed [size], at least 2. */
    @JvmStatic
    fun fftSizeFor(size: Int): Int {
        var n = 2
        // E.g. size 1000 gives 512, and any size below 4 gives 2.
        while (n * 2 <= size) n *= 2
        return n
    }
}
