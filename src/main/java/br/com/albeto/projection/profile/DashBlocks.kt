package br.com.albeto.projection.profile

/**
 * Which optional blocks the active profile shows. `rainLine`/`strip` default to `weather`.
 */
data class DashBlocks(
    val weather: Boolean,
    val music: Boolean,
    val rainLine: Boolean = weather,
    val strip: Boolean = weather,
)
