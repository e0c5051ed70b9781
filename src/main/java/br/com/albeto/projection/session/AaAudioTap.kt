package br.com.albeto.projection.session

import br.com.albeto.accessory.music.Pcm

/**
 * Taps Android Auto sink PCM as mono chunks for a visualizer.
 *
 * Chunks are queued briefly; the queue is bounded and drops its oldest chunks, so a slow or
 * paused reader can never grow it without limit. [enabled] gates the copy so nothing is
 * decoded while the tap is off.
 */
object AaAudioTap {

    /** One decoded chunk worth of mono samples, tagged with its stream family. */
    class Chunk(
        /** AA media channel name. */
        val channel: String,
        /** Mono 16-bit samples. */
        val samples: ShortArray,
        val sampleRate: Int,
    )

    /** Whether AA sink PCM is copied to the queue at all; turning it off drops what is queued. */
    @Volatile
    var enabled: Boolean = false
        set(value) {
            field = value
            // Clearing under the lock means a later drain sees nothing queued before the tap went
            // off.
            if (!value) synchronized(lock) { queue.clear(); buffered = 0 }
        }

    private val lock = Any()
    private val queue = ArrayDeque<Chunk>()
    private var buffered = 0

    // Upper bound on the mono samples held in the queue.
    private const val MAX_BUFFERED_SAMPLES = 32_000

    /** Decode a little-endian 16-bit PCM slice to mono and enqueue it. */
    fun offer(channel: String, bytes: ByteArray, off: Int, len: Int, sampleRate: Int, channels: Int) {
        // The flag is checked before decoding, so a disabled tap or an empty slice costs no decode
        // and no lock.
        if (!enabled || len <= 0) return
        val samples = Pcm.monoFromLe16(bytes, off, len, channels)
        // An empty decode queues no chunk, so drained chunks always hold samples.
        if (samples.isEmpty()) return
        synchronized(lock) {
            queue.addLast(Chunk(channel, samples, sampleRate))
            buffered += samples.size
            // Most recent wins: drop the oldest chunks until the queue is back under its bound.
            while (buffered > MAX_BUFFERED_SAMPLES && queue.isNotEmpty()) {
                buffered -= queue.removeFirst().samples.size
            }
        }
    }

    /** Take and clear everything queued so far. */
    fun drain(): List<Chunk> = synchronized(lock) {
        if (queue.isEmpty()) return emptyList()
        // The copy is taken before clearing, so the returned list is unaffected by later offers.
        val out = queue.toList()
        queue.clear()
        buffered = 0
        return out
    }
}
