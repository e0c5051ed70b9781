package com.albeto.bikestore

/**
 * A catalogue of profiles of type [P], queryable by an opaque
 * device-local id and able to identify its generic entry.
 *
 * Callers identify and classify entries only through [idOf] and
 * [isGeneric].
 */
interface ProfileCatalogue<P : Any> : ProfileLookup {
    /** The device-local id of the generic entry. */
    val genericId: String

    /** Identity projection for [P] — the id stored, compared, and looked up. */
    fun idOf(value: P): String

    /** True when [value] is the generic entry. */
    fun isGeneric(value: P): Boolean
}
