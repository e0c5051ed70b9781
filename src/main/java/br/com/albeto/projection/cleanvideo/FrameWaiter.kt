package br.com.albeto.projection.cleanvideo

import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit

/**
 * Turns the non-blocking poll into a timed wait: signal() wakes a waiter and close() ends all
 * waits.
 */
class FrameWaiter(private val poll: () -> ByteArray?) {

    @Volatile private var closed = false
    private val available = Semaphore(0)

    fun signal() {
        // One pending wake-up is enough: the loop re-polls after every
        // acquire, and availablePermits() == 0 means nobody has been woken
        // yet since the last take.
        if (available.availablePermits() == 0) available.release()
    }

    fun poll(timeoutMs: Long): ByteArray? {
        // A ready frame is returned without touching the semaphore, even after close().
        poll()?.let { return it }
        // A zero or negative timeout means one non-blocking check.
        if (timeoutMs <= 0) return null
        val deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs)
        while (!closed) {
            val remaining = deadline - System.nanoTime()
            if (remaining <= 0) return null
            try {
                // Slice the remaining time so every waiter notices close()
                // within ~MAX_WAIT_NANOS rather than after the full timeout.
                available.tryAcquire(minOf(remaining, MAX_WAIT_NANOS), TimeUnit.NANOSECONDS)
            } catch (cancelled: InterruptedException) {
                // Restore the interrupt flag so the caller can still see it.
                Thread.currentThread().interrupt()
                return null
            }
            poll()?.let { return it }
        }
        return null
    }

    fun close() {
        closed = true
        // Wakes one blocked waiter now; the others notice closed within one wait slice.
        available.release()
    }

    companion object {
        private val MAX_WAIT_NANOS = TimeUnit.MILLISECONDS.toNanos(100)
    }
}
