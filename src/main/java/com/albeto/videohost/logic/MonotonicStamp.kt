package com.albeto.videohost.logic

/**
 * Keeps timestamps strictly increasing across calls.
 */
class MonotonicStamp {
    private var last: Long = Long.MIN_VALUE

    /** The timestamp to actually stamp onto a frame whose assigned one is [candidate]. */
    fun next(candidate: Long): Long {
        // An equal or older candidate gets last + 1. For example, 100, 100, 90 stamp as 100, 101,
        // 102.
        val stamped = if (candidate > last) candidate else last + 1
        last = stamped
        return stamped
    }
}
