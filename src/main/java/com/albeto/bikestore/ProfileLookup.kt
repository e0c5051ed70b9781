package com.albeto.bikestore

/**
 * Resolves whether a stored opaque profile id still refers to an entry
 * the current app build can load.
 *
 * The stored id is device-local and can outlive the entry it named; this
 * is how [RestoreRules] tells a live id from a stale one.
 */
interface ProfileLookup {
    /**
     * True when [profileId] resolves to an entry the current build can load.
     */
    fun hasProfile(profileId: String): Boolean
}
