package com.albeto.bikelink.video

/**
 * Buffers access units with IDR discontinuity awareness: one coherent stream up to
 * [maxBacklog]; on overflow it drops to the next clean IDR boundary instead of serving stale frames.
 * Non-IDR AUs arriving before the first IDR (and after a wholesale reset) are dropped — the tail of a
 * pre-IDR GOP is undecodable without its keyframe.
 */
class FramePump(
    private val maxBacklog: Int = DEFAULT_MAX_BACKLOG,
    private val maxAccessUnitBytes: Int = DEFAULT_MAX_ACCESS_UNIT_BYTES,
) {

    companion object {
        // Queued backlog before dropping to an IDR boundary.
        const val DEFAULT_MAX_BACKLOG = 30
        // Upper bound for a single access unit.
        const val DEFAULT_MAX_ACCESS_UNIT_BYTES = 2 * 1024 * 1024
    }

    private val queue = ArrayDeque<VideoFrame>()
    /**
     * This runs parallel to queue, so every add, remove and clear must touch both or take reads
     * the wrong flags.
     */
    private val queueIsReference = ArrayDeque<Boolean>()

    /** True until an IDR arrives. */
    var waitingForKeyFrame = true
        private set

    /** The most recently served frame; cleared by [restart]. */
    var lastTaken: VideoFrame? = null
        private set

    private var parameterSets: ByteArray? = null

    /** Backlog size. */
    val queued: Int get() = queue.size

    /** Drop the backlog, forget [lastTaken] and re-await an IDR without forgetting the cached parameter sets. */
    fun restart() {
        clearQueue()
        waitingForKeyFrame = true
        lastTaken = null
    }

    fun offer(accessUnit: ByteArray): OfferResult {
        if (accessUnit.isEmpty() || accessUnit.size > maxAccessUnitBytes) {
            return OfferResult.DROPPED_INVALID
        }
        val info = H264.inspect(accessUnit)
        // If extraction fails, return runs before the assignment, so the previous cache is kept.
        if (!info.hasSlice) {
            // Parameter-set-only AU: cache its parameter sets.
            parameterSets = H264.extractParameterSets(accessUnit, info)
                ?: return OfferResult.DROPPED_INVALID
            return OfferResult.PARAMETER_SETS_STORED
        }
        if (info.hasIdr) return offerIdr(accessUnit, info)
        if (waitingForKeyFrame) return OfferResult.DROPPED_WAITING_FOR_KEYFRAME
        // Only non-IDR frames are bounded here; an IDR always clears the queue and is queued.
        if (queue.size >= maxBacklog) {
            // Backlogged: drop rather than grow, and restart clean at the next IDR.
            clearQueue()
            waitingForKeyFrame = true
            return OfferResult.DROPPED_BACKLOG
        }
        queue.addLast(VideoFrame(accessUnit, isKeyFrame = false))
        queueIsReference.addLast(info.isReference)
        return OfferResult.QUEUED
    }

    private fun offerIdr(accessUnit: ByteArray, info: AccessUnitInfo): OfferResult {
        val combined = if (info.parameterSetsBeforeIdr) {
            // Remember the parameter sets the stream itself announced with this IDR.
            parameterSets = H264.extractParameterSets(accessUnit, info)
            accessUnit
        } else {
            val cached = parameterSets
            // The combined IDR must also respect maxAccessUnitBytes.
            if (cached == null || cached.size + accessUnit.size > maxAccessUnitBytes) {
                // Without parameter sets the IDR cannot initialize a fresh decoder. Even when the cache
                // exists, the combined frame must remain bounded before it reaches `take`.
                clearQueue()
                waitingForKeyFrame = true
                return OfferResult.DROPPED_WAITING_FOR_KEYFRAME
            }
            // Prepending the cached sets lets a fresh decoder start from this frame alone.
            cached + accessUnit
        }
        // Frames queued before an IDR are not needed by later frames, so they are discarded.
        clearQueue()
        queue.addLast(VideoFrame(combined, isKeyFrame = true))
        // It is marked as a reference so take never skips it.
        queueIsReference.addLast(true)
        waitingForKeyFrame = false
        return OfferResult.QUEUED
    }

    /**
     * Drop non-reference frames at the head of the queue (keeping at least one frame), then serve the
     * head for decode. Reference frames are kept because later frames predict from them.
     */
    fun take(): VideoFrame? {
        // At least one frame is kept, so a queue of only non-reference frames still serves its
        // last one.
        while (queue.size > 1 && !queueIsReference.first()) {
            queue.removeFirst()
            queueIsReference.removeFirst()
        }
        val next = queue.removeFirstOrNull() ?: return null
        queueIsReference.removeFirst()
        return next.also { lastTaken = it }
    }

    private fun clearQueue() {
        queue.clear()
        queueIsReference.clear()
    }
}
