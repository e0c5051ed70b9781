package com.albeto.bikelink.platform

/** A mutual-exclusion lock. */
interface LinkLock {
    /**
     * Each lock call must be paired with exactly one unlock.
     */
    fun lock()
    fun unlock()
}
