package com.albeto.videohost.logic

/**
 * Rate-limits occurrence reports: an event that happens 20 times per second must not become
 * 20 reports per second. [onOccurrence] returns how many occurrences a report represents when
 * one is due, and null when this occurrence should stay local.
 */
class ReportThrottle(private val periodMs: Long = PERIOD_MS) {
    private var sinceLastReport = 0
    private var lastReportMs: Long? = null

    fun onOccurrence(nowMs: Long): Int? {
        sinceLastReport++
        val last = lastReportMs
        // The first occurrence always reports, because there is no earlier report to measure the
        // period from.
        if (last != null && nowMs - last < periodMs) return null
        lastReportMs = nowMs
        // The count includes this occurrence. With occurrences at 0, 1000, 2000, 3000, 4000 and
        // 5000 ms, the first returns 1 and the one at 5000 returns 5.
        return sinceLastReport.also { sinceLastReport = 0 }
    }

    companion object {
        const val PERIOD_MS = 5000L
    }
}
