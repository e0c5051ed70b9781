package br.com.albeto.accessory.music

/**
 * Rolling peak-level stats for audio capture: counts reads, reads that were
 * totally zero, and the peak sample level.
 */
class CaptureLevelStats {
    var reads = 0
        private set
    var zeroReads = 0
        private set
    private var peak = 0

    /** Folds one capture buffer's PCM16 samples into the peak and counters. */
    fun add(samples: ShortArray, count: Int = samples.size) {
        // The count is clamped so a short or negative count never reads past the buffer.
        val copied = count.coerceIn(0, samples.size)
        var allZero = true
        var i = 0
        while (i < copied) {
            var level = samples[i].toInt()
            if (level != 0) allZero = false
            // Negating -32768 gives 32768, which fits in Int, so full scale divides to 1.0.
            if (level < 0) level = -level
            if (level > peak) peak = level
            i++
        }
        // An empty buffer still counts as a read, and as an all-zero one.
        reads++
        if (allZero) zeroReads++
    }

    /** Peak since the last [reset] in dBFS. */
    val peakDbfs: Int
        get() = Pcm.dbfs(peak / 32768.0)

    /** One-line summary of the capture stats. */
    fun summary(): String = when {
        reads == 0 -> "capture: no reads"
        zeroReads == reads -> "capture: $reads reads, all zero"
        else -> "capture: $reads reads, peak ${peakDbfs} dBFS ($zeroReads all zero)"
    }

    fun reset() {
        reads = 0
        zeroReads = 0
        peak = 0
    }
}
