package br.com.albeto.media

/**
 * A faixa que tá no dash e o estado dela.
 */
data class NowPlaying(
    /** Nome da música. */
    val title: String,
    val artist: String,
    val playing: Boolean,
    /** Player que serviu a faixa (rótulo legível). */
    val appLabel: String,
    /** Quando a faixa MUDOU. */
    val changedAtMs: Long,
)
