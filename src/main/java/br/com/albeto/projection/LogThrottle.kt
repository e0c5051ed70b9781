package br.com.albeto.projection

import java.util.HashMap

/**
 * Per-key quiet window for log lines that would otherwise repeat every tick.
 * The first occurrence logs, then the key is silenced for the interval; lines
 * on other keys are unaffected.
 */
class LogThrottle(private val clock: () -> Long = System::currentTimeMillis) {
    /**
     * Entries are never removed one by one; expired windows go only in the sweep below.
     */
    private val quietUntil = HashMap<String, Long>()

    @Synchronized
    fun allows(key: String, minIntervalMs: Long): Boolean {
        val now = clock()
        val until = quietUntil[key]
        if (until != null && now < until) return false
        // Past 64 keys, expired windows are swept first; if all are still live, the map grows
        // beyond the cap.
        if (quietUntil.size >= MAX_KEYS) quietUntil.values.removeAll { it <= now }
        quietUntil[key] = now + minIntervalMs
        return true
    }

    private companion object {
        const val MAX_KEYS = 64
    }
}
