package br.com.albeto.projection

/**
 * Preference storage used by [PrefSeeding].
 */
interface SeedStore {
    fun contains(file: String, key: String): Boolean
    /**
     * Returns false when the batch is rejected; the caller then reports nothing saved.
     */
    fun putAll(file: String, values: Map<String, Any>): Boolean
}
