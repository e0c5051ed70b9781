package br.com.albeto.projection

/**
 * What [PrefSeeding.seedIfAbsent] wrote.
 */
class SeedResult(
    /** Keys actually written, as "file/key=value" lines; may be empty. */
    val saved: List<String>,
    /** False when the backing store rejected the batch. */
    val complete: Boolean,
)
