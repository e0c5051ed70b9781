package br.com.albeto.projection.profile

/** The palette a [DashProfile] draws with. */
data class ColumnPalette(
    val background: Int,
    val text: Int,
    val label: Int,
    val accent: Int,
    val track: Int,
    val arcTrack: Int,
    val arcGlow: Int,
    val arcCore: Int,
    val cornerShadow: Int,
    val halo: Int,
    val border: Int,
    val sun: Int,
    val moon: Int,
    val cloud: Int,
    val stormCloud: Int,
    val rain: Int,
)
