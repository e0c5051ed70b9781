package br.com.albeto.accessory.music

/**
 * A snapshot of what an effect looks like at rest: the base a music
 * effect returns to whenever music stops, and also the upper end of the
 * follow strategies' ranges.
 */
data class EffectBase(
    val brightness: Int = 100,
    val speed: Int = 50,
    val custom: Boolean = false,
    val direction: Int = 0,
)
