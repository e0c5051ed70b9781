package com.albeto.videohost.logic

import com.albeto.videohost.QueueOverflowPolicy

/**
 * The bounded hand-over between the encoder and the link that polls it. Not thread-safe: the
 * encoder stage calls it under its own lock.
 *
 * - The link's decoder can only start at a key frame that carries the parameter sets. The encoder
 *   emits SPS/PPS once as codec config, so the gate keeps them and puts them in front of every key
 *   frame that lacks them; a key frame that comes before any parameter sets is dropped.
 * - After an attach, a clear or a new encoder the queue starts over at a key frame: units before
 *   it are dropped and a key frame is wanted.
 * - When [capacity] units are waiting, [QueueOverflowPolicy.DROP_OLDEST] drops the oldest one,
 *   while [QueueOverflowPolicy.RESYNC_ON_KEY_FRAME] drops the whole backlog and resumes at the
 *   next key frame.
 */
class EncodedGate(
    private val capacity: Int,
    private val overflowPolicy: QueueOverflowPolicy,
) {
    /** What became of one access unit. */
    enum class Outcome(val queued: Boolean, val overflow: Boolean, val wantsKeyFrame: Boolean) {
        QUEUED(true, false, false),
        QUEUED_DROPPING_OLDEST(true, true, false),
        /** The backlog was dropped and this key frame restarts the queue. */
        QUEUED_AFTER_RESYNC(true, true, false),
        /** The backlog and this unit were dropped; the queue waits for a key frame. */
        DROPPED_FOR_RESYNC(false, true, true),
        DROPPED_WAITING_FOR_KEY_FRAME(false, false, true),
        DROPPED_NO_PARAMETER_SETS(false, false, false),
    }

    private val queue = ArrayDeque<ByteArray>()
    private var parameterSets: ByteArray? = null
    private var awaitingKeyFrame = true

    /** Units discarded because the queue was full, over the gate's life. */
    var discardedForOverflow: Long = 0L
        private set

    /** A link (re)attached: what is queued predates it, so it starts fresh at a key frame. */
    fun attach() = clear()

    /** The oldest waiting unit, or null. */
    fun poll(): ByteArray? = queue.removeFirstOrNull()

    /** Empties the queue; the next queued unit is a key frame. */
    fun clear() {
        queue.clear()
        awaitingKeyFrame = true
    }

    /** A new encoder starts a new series: its parameter sets are not known yet. */
    fun resetForNewEncoder() {
        clear()
        parameterSets = null
    }

    fun onParameterSets(annexB: ByteArray) {
        parameterSets = annexB
    }

    fun onAccessUnit(data: ByteArray, keyFrame: Boolean): Outcome {
        val unit = if (keyFrame) {
            val sets = parameterSets ?: return Outcome.DROPPED_NO_PARAMETER_SETS
            if (hasParameterSets(data)) data else sets + data
        } else {
            if (awaitingKeyFrame) return Outcome.DROPPED_WAITING_FOR_KEY_FRAME
            data
        }
        awaitingKeyFrame = false
        if (queue.size < capacity) {
            queue.addLast(unit)
            return Outcome.QUEUED
        }
        return when (overflowPolicy) {
            QueueOverflowPolicy.DROP_OLDEST -> {
                queue.removeFirst()
                discardedForOverflow++
                queue.addLast(unit)
                Outcome.QUEUED_DROPPING_OLDEST
            }
            QueueOverflowPolicy.RESYNC_ON_KEY_FRAME -> {
                discardedForOverflow += queue.size
                queue.clear()
                if (keyFrame) {
                    queue.addLast(unit)
                    Outcome.QUEUED_AFTER_RESYNC
                } else {
                    discardedForOverflow++
                    awaitingKeyFrame = true
                    Outcome.DROPPED_FOR_RESYNC
                }
            }
        }
    }

    private fun hasParameterSets(data: ByteArray): Boolean {
        var sps = false
        AnnexB.forEachNal(data) { start, _ -> if (AnnexB.nalType(data[start]) == 7) sps = true }
        return sps
    }
}
