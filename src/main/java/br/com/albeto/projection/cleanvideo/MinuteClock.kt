package br.com.albeto.projection.cleanvideo

import java.util.Calendar

class MinuteClock {
    var hour = 0
        private set
    var minute = 0
        private set
    /**
     * Sentinel that no real minute count equals, so the first update() always reads the calendar.
     */
    private var stamp = Long.MIN_VALUE

    /**
     * Re-reads the wall clock, but only once per minute boundary.
     *
     * @return whether hour/minute changed
     */
    fun update(wallMs: Long): Boolean {
        // floorDiv keeps negative times on the right minute: -1 ms is minute -1, not 0.
        val minutes = Math.floorDiv(wallMs, 60_000L)
        if (minutes == stamp) return false
        stamp = minutes
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = wallMs
        hour = calendar.get(Calendar.HOUR_OF_DAY)
        minute = calendar.get(Calendar.MINUTE)
        return true
    }
}
