package br.com.albeto.projection.profile

/** Miolo do cartão music, em px do bitmap. */
data class MusicLines(
    val title: Float,
    val titleBaseline: Float,
    val second: Float,
    val secondBaseline: Float,
    val barsTop: Float,
    val barsBottom: Float,
) {
    /**
     * Zero or more when built by MusicCardText.lines.
     */
    val barsHeight: Float get() = barsBottom - barsTop
}
