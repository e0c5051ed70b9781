package com.albeto.bikelink.identity

/** A non-persistent [IdentityStore] — state lasts only for the process. */
class InMemoryIdentityStore : IdentityStore {
    /**
     * A plain map with no locking; save replaces any earlier record for that dash key.
     */
    private val records = HashMap<String, IdentityRecord>()

    override fun load(dashKey: String): IdentityRecord? = records[dashKey]

    override fun save(dashKey: String, record: IdentityRecord) {
        records[dashKey] = record
    }
}
