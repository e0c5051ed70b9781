package br.com.albeto.accessory

/**
 * Write queue for LED frames. User frames are sent in order (with coalescing, spacing and
 * BUSY retry); stream frames keep only the latest value per kind and are served round-robin
 * when no user frame is pending.
 */
class LedWriteQueue(
    private val busyRetryMs: Long = 18L,
    private val callbackTimeoutMs: Long = 300L,
    private val userGiveUpMs: Long = 2000L,
    private val maxUserFrames: Int = 32
) {
    private class UserFrame(val kind: LedFrameKind, var frame: ByteArray) {
        var firstAttemptAt: Long = NEVER
    }

    private companion object {
        private const val NEVER: Long = Long.MIN_VALUE
        val KINDS = LedFrameKind.entries
    }

    private val user = ArrayDeque<UserFrame>()
    private val stream = arrayOfNulls<ByteArray>(KINDS.size)

    private var inFlight: ByteArray? = null
    private var inFlightUser = false
    private var inFlightStreamKind = 0
    private var inFlightStreamCancelled = false
    private var inFlightSince = 0L
    private var lastStreamKind = KINDS.size - 1

    private var retryAt = NEVER
    private var spacedUntil = NEVER

    /** Cumulative count of BUSY write failures. */
    var busyCount = 0
        private set

    /** Cumulative count of frames dropped after exhausting the BUSY window. */
    var gaveUp = 0
        private set

    /** Cumulative count of callback watchdog recoveries. */
    var lostCallbacks = 0
        private set

    val pendingUser get() = user.size
    val isIdle get() = inFlight == null && user.isEmpty() && !hasStream()

    fun offerUser(kind: LedFrameKind, frame: ByteArray): Boolean {
        if (kind.coalesce) {
            // The head frame is already being written, so it must not be replaced in place;
            // coalescing only looks at frames behind it.
            val first = if (inFlightUser) 1 else 0
            for (index in user.indices.reversed()) {
                if (index < first) break
                val pending = user[index]
                if (pending.kind == kind) {
                    pending.frame = frame
                    // Reset the give-up clock so the new value gets a full userGiveUpMs of BUSY
                    // retries.
                    pending.firstAttemptAt = NEVER
                    return true
                }
            }
        }
        if (user.size >= maxUserFrames) return false
        user.addLast(UserFrame(kind, frame))
        return true
    }

    /**
     * Replace one mode/action/control bundle only if every frame can be accepted.
     *
     * The in-flight user frame at the head is kept; pending frames behind it whose kind is in
     * [replaces] are removed before the new frames are appended.
     */
    fun offerUserBatch(frames: List<LedQueuedFrame>, replaces: Set<LedFrameKind>): Boolean {
        val first = if (inFlightUser) 1 else 0
        // The in-flight head is always kept, so it counts toward the cap even if its kind is in
        // [replaces].
        val keptFrozen = minOf(first, user.size)
        val kept = keptFrozen + user.drop(first).count { it.kind !in replaces }
        // All or nothing: nothing is removed unless every new frame fits under maxUserFrames.
        if (kept + frames.size > maxUserFrames) return false
        // Walk backwards so that removeAt does not shift indices still to be visited.
        for (index in user.indices.reversed()) {
            if (index >= first && user[index].kind in replaces) user.removeAt(index)
        }
        for (frame in frames) user.addLast(UserFrame(frame.kind, frame.frame))
        return true
    }

    fun offerStream(kind: LedFrameKind, frame: ByteArray) {
        stream[kind.ordinal] = frame
    }

    fun next(nowMs: Long): ByteArray? {
        if (inFlight != null) return null
        // The BUSY back-off holds back both user and stream frames.
        if (retryAt != NEVER && nowMs < retryAt) return null
        retryAt = NEVER

        val userFrame = user.firstOrNull()
        if (userFrame != null) {
            val spacing = userFrame.kind.spacingMs
            if (spacing > 0) {
                if (spacedUntil != NEVER && nowMs < spacedUntil) return null
                // The spacing window starts when the frame is sent. For example, spacingMs 50 sent
                // at 1000 blocks the next spaced frame until 1050.
                spacedUntil = nowMs + spacing
            }
            // Only the first send starts the give-up clock; BUSY retries keep the original time.
            if (userFrame.firstAttemptAt == NEVER) {
                userFrame.firstAttemptAt = nowMs
            }
            return fly(userFrame.frame, nowMs, user = true, streamKind = 0)
        }

        // Round-robin starts one past the last served kind so that one busy kind cannot starve the
        // others. lastStreamKind starts at the last index, so the first scan begins at 0.
        for (offset in 1..KINDS.size) {
            val index = (lastStreamKind + offset) % KINDS.size
            val frame = stream[index] ?: continue
            stream[index] = null
            lastStreamKind = index
            return fly(frame, nowMs, user = false, streamKind = index)
        }
        return null
    }

    fun onWritten() {
        if (inFlight == null) return
        // A user frame in flight is always the head, because next only sends user.first() and
        // offers never remove index 0 while it is in flight.
        if (inFlightUser) user.removeFirstOrNull()
        land()
    }

    fun onBusy(nowMs: Long): LedFrameKind? {
        val frame = inFlight ?: return null
        busyCount += 1
        retryAt = nowMs + busyRetryMs
        var dropped: LedFrameKind? = null
        if (inFlightUser) {
            val userFrame = user.firstOrNull()
            // Let the retried frame go out without waiting for its spacing again.
            if (userFrame != null && userFrame.kind.spacingMs > 0) spacedUntil = NEVER
            if (userFrame != null && nowMs - userFrame.firstAttemptAt >= userGiveUpMs) {
                user.removeFirst()
                gaveUp += 1
                dropped = userFrame.kind
            }
        } else {
            val streamKind = inFlightStreamKind
            // Restore the stream value only if clearStream did not cancel it and no newer value
            // has arrived since.
            if (!inFlightStreamCancelled && stream[streamKind] == null) {
                stream[streamKind] = frame
            }
        }
        land()
        return dropped
    }

    fun onTimeout(nowMs: Long): Boolean {
        if (inFlight == null) return false
        if (nowMs - inFlightSince < callbackTimeoutMs) return false
        lostCallbacks += 1
        // A lost callback counts as written, so the frame is dropped and not resent.
        onWritten()
        return true
    }

    fun wakeAt(nowMs: Long): Long? {
        // While a write is in flight, wake only for the callback watchdog.
        if (inFlight != null) return inFlightSince + callbackTimeoutMs
        val userFrame = user.firstOrNull()
        if (userFrame == null && !hasStream()) return null
        var due = nowMs
        if (retryAt != NEVER && retryAt > due) due = retryAt
        if (userFrame != null && userFrame.kind.spacingMs > 0 &&
            spacedUntil != NEVER && spacedUntil > due
        ) {
            due = spacedUntil
        }
        return due
    }

    fun clearStream() {
        stream.fill(null)
        if (inFlight != null && !inFlightUser) {
            inFlightStreamCancelled = true
        }
    }

    /**
     * Clear all mutable state (pending user frames, streams, retry/spacing windows) and drop
     * the in-flight frame. Returns the number of pending user frames discarded.
     */
    fun clear(): Int {
        val dropped = user.size
        user.clear()
        stream.fill(null)
        land()
        retryAt = NEVER
        spacedUntil = NEVER
        return dropped
    }

    private fun fly(frame: ByteArray, nowMs: Long, user: Boolean, streamKind: Int): ByteArray {
        inFlight = frame
        inFlightUser = user
        inFlightStreamKind = streamKind
        inFlightSince = nowMs
        inFlightStreamCancelled = false
        return frame
    }

    private fun land() {
        inFlight = null
        inFlightUser = false
        inFlightStreamCancelled = false
    }

    private fun hasStream() = stream.any { it != null }
}
