package br.com.albeto.projection

/**
 * Seeds preference defaults without ever overwriting a key that already exists,
 * so values the user changed survive.
 */
object PrefSeeding {
    /** Seeds through a store, reporting exactly what was written. */
    @JvmStatic
    fun seedIfAbsent(store: SeedStore, file: String, defaults: Map<String, Any>): SeedResult {
        // Only keys the store lacks are written, so existing values are never replaced.
        val missing = defaults.filterKeys { !store.contains(file, it) }
        if (missing.isEmpty()) return SeedResult(emptyList(), complete = true)
        // A rejected batch reports nothing saved and complete = false.
        if (!store.putAll(file, missing)) return SeedResult(emptyList(), complete = false)
        return SeedResult(missing.map { "$file/${it.key}=${it.value}" }, complete = true)
    }
}
