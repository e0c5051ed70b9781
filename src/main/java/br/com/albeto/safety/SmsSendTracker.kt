/*
 * Folds the per-part send results of a multipart SMS into one outcome: the first failure fails it,
 * and all parts succeeding sends it.
 */
package br.com.albeto.safety

class SmsSendTracker(private val parts: Int) {
    enum class Outcome { PENDING, SENT, FAILED }

    private val reported = BooleanArray(maxOf(1, parts))
    private var delivered = 0

    var outcome: Outcome = Outcome.PENDING
        private set

    fun partResult(part: Int, ok: Boolean): Outcome {
        // A decided outcome is final, and out-of-range or already reported parts change nothing.
        if (outcome != Outcome.PENDING || part !in reported.indices || reported[part]) return outcome
        reported[part] = true
        if (!ok) outcome = Outcome.FAILED
        else if (++delivered == reported.size) outcome = Outcome.SENT
        return outcome
    }
}
