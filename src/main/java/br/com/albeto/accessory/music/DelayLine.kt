package br.com.albeto.accessory.music

/**
 * Tiny timestamped FIFO: offer an item with its capture time, poll items
 * that have aged past a delay. Synchronization stays with the caller.
 */
class DelayLine<T>(private val capacity: Int = 64) {
    private val times = ArrayDeque<Long>()
    private val items = ArrayDeque<T>()

    /** Queued item count. */
    val size get() = items.size

    /** Queues [item] captured at [nowMs]; the oldest item drops past capacity. */
    fun offer(item: T, nowMs: Long) {
        // Times and items are always pushed and popped together, so they stay paired by index.
        times.addLast(nowMs)
        items.addLast(item)
        while (items.size > capacity) {
            times.removeFirst()
            items.removeFirst()
        }
    }

    /**
     * Drains queued items aged past [delayMs], returning the newest of them
     * (null while none is ready). 0 releases everything ready.
     */
    fun poll(nowMs: Long, delayMs: Long): T? {
        var ready: T? = null
        // Stops at the first item that is not yet aged, assuming offers come in time order. Older
        // ready items are discarded and only the newest is returned.
        while (times.isNotEmpty() && nowMs - times.first() >= delayMs) {
            times.removeFirst()
            ready = items.removeFirst()
        }
        return ready
    }

    fun clear() {
        times.clear()
        items.clear()
    }
}
