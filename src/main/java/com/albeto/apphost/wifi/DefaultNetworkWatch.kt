/*
 * Debounces network changes: each onChanged cancels the pending check and schedules a new one, so
 * a burst yields one evaluate. Evaluate treats Wi-Fi without validation as no internet, reports
 * only changes from the last result, and stop silences everything after it.
 */
package com.albeto.apphost.wifi

import com.albeto.apphost.time.Cancellable
import com.albeto.apphost.time.Scheduler

class DefaultNetworkWatch(
    private val scheduler: Scheduler,
    private val checkDelayMs: Long = 5_000L,
    private val read: () -> DefaultNetworkFacts?,
    private val report: (DefaultNetworkReport) -> Unit,
) {
    private var pending: Cancellable? = null
    private var previous: Boolean? = null
    private var stopped = false

    fun onChanged() {
        if (stopped) return
        pending?.cancel()
        pending = scheduler.schedule(checkDelayMs) {
            pending = null
            evaluate()
        }
    }

    fun stop() {
        stopped = true
        pending?.cancel()
        pending = null
    }

    private fun evaluate() {
        if (stopped) return
        val facts = read()
        val now = facts != null && hasNoInternet(facts.isWifi, facts.isValidated)
        transition(previous, now)?.let(report)
        previous = now
    }

    companion object {
        fun hasNoInternet(isWifi: Boolean, isValidated: Boolean): Boolean = isWifi && !isValidated

        fun transition(before: Boolean?, now: Boolean): DefaultNetworkReport? = when {
            // A null before counts as having internet, so a first no-internet reading reports
            // NO_INTERNET while a first good reading reports nothing.
            now && before !=true -> DefaultNetworkReport.NO_INTERNET
            !now && before ==true -> DefaultNetworkReport.INTERNET_BACK
            else -> null
        }
    }
}
