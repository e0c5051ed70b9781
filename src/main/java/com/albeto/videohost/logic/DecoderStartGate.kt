package com.albeto.videohost.logic

/**
 * Paces decoder start attempts. After a failed start the next attempt waits
 * [RetryDelays.decoderStartWaitMs] for the current streak, and only every
 * [RetryDelays.decoderFailureIsReported] streak length is worth telling the host about.
 * The caller supplies the clock.
 */
class DecoderStartGate {
    /** What a failed start means for the next attempt. */
    class Failure(val consecutiveFailures: Int, val waitMs: Long, val tellHost: Boolean)

    private var consecutiveFailures = 0
    private var nextAttemptAtMs = 0L

    /** Whether a start may be attempted at [nowMs]; always true without a failure streak. */
    fun mayAttempt(nowMs: Long): Boolean = consecutiveFailures == 0 || nowMs >= nextAttemptAtMs

    /** A start failed at [nowMs]: lengthen the streak and push the next attempt back. */
    fun onFailure(nowMs: Long): Failure {
        consecutiveFailures++
        val waitMs = RetryDelays.decoderStartWaitMs(consecutiveFailures)
        nextAttemptAtMs = nowMs + waitMs
        return Failure(consecutiveFailures, waitMs, RetryDelays.decoderFailureIsReported(consecutiveFailures))
    }

    /** A start succeeded: the streak ends and the next failure starts from the shortest wait. */
    fun onSuccess() {
        consecutiveFailures = 0
    }
}
