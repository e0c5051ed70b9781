package com.albeto.bikelink.identity

/**
 * Storage for identity records, keyed by dash key.
 */
interface IdentityStore {
    /**
     * Null means no record yet; callers then use a default IdentityRecord.
     */
    fun load(dashKey: String): IdentityRecord?
    fun save(dashKey: String, record: IdentityRecord)
}
