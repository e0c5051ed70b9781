package br.com.albeto.projection.profile

import kotlin.math.min

/**
 * Proporções do cartão music, derivadas de (w, h) num lugar só.
 */
object MusicCardText {
    /** Cap de referência da fonte do título — define a densidade vertical de todo o miolo. */
    private const val CAP = 0.74f
    const val SIDE_PAD = 0.08f

    const val MIN_TEXT_PX = 10f

    /**
     * Tudo o que se desenha dentro do cartão: título, segunda linha e faixa das barras.
     */
    @JvmStatic
    fun lines(w: Float, h: Float): MusicLines {
        // Limited by both sides. Example h=100, w=400 gives min(29.5, 60) = 29.5.
        val titleSize = min(0.295f * h, w * 0.15f)
        // The floor keeps the second line legible, even at the cost of exceeding 80% of the title.
        val artistSize = (titleSize * 0.80f).coerceAtLeast(MIN_TEXT_PX)
        val pad = h * 0.08f
        // Título logo abaixo do pad.
        val titleBaseline = pad + titleSize * CAP
        val artistGap = titleSize * 0.30f
        val artistBaseline = titleBaseline + artistGap + artistSize * CAP
        val barBottom = h - pad
        // barsTop is capped at barBottom, so barsHeight is never negative.
        val centerY = artistBaseline + artistSize * 0.36f
        return MusicLines(
            title = titleSize,
            titleBaseline = titleBaseline,
            second = artistSize,
            secondBaseline = artistBaseline,
            barsTop = centerY.coerceAtMost(barBottom),
            barsBottom = barBottom,
        )
    }
}
