package br.com.albeto.projection.profile

import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/**
 * Proporções compartilhadas do velocímetro do lean.
 *
 * Tudo relativo à largura [w] e à faixa vertical [top]/[bottom] que o gauge ocupa; [of] devolve
 * os Y ABSOLUTOS já posicionados (arco, número, letra, peak).
 */
data class LeanGauge(
    val stroke: Float,
    val radius: Float,
    /** y da corda (topo do arco). */
    val arcTop: Float,
    /** y das pontas do arco (corda + sagitta). */
    val endY: Float,
    /** x da ponta em relação ao centro (= halfChord). */
    val halfChord: Float,
    val letterSize: Float,
    /** y do T/B centralizados logo abaixo das pontas. */
    val letterBaseline: Float,
    val numberSize: Float,
    /** y do número ancorado na ponta esquerda. */
    val numberBaseline: Float,
    /** Tamanho do nº do peak. */
    val peakSize: Float,
    /** y do nº do peak. */
    val peakBaseline: Float,
) {
    /** Altura de cap do nº do peak. */
    val peakCapHeight: Float get() = peakSize * CAP_HEIGHT

    /** Espaço entre o "B" e a caixa do peak. */
    val peakGap: Float get() = letterSize * 0.75f

    /** Largura máxima de texto do peak. */
    val peakMaxWidth: Float get() = (halfChord - peakGap * 1.5f)

    companion object {
        const val ARC_HALF_DEG = 68f
        const val CAP_HEIGHT = 0.71f
        const val PEAK_CAP_OF_WIDTH = 0.14f
        const val PEAK_CAP_OF_NUMBER = 0.80f
        const val PEAK_ROW_MARGIN = 2.5f

        /** Calcula a geometria. [peakBottom] = borda inferior dos retângulos "peak"; default = [bottom]. */
        @JvmStatic
        fun of(w: Float, top: Float, bottom: Float, peakBottom: Float = bottom): LeanGauge {
            val blockH = bottom - top
            val stroke = (0.055f * w).coerceAtLeast(4f)
            val letterSize = (1.7f * stroke).coerceIn(10f, 15f)
            val sinA = sin(Math.toRadians(ARC_HALF_DEG.toDouble())).toFloat()
            val cosA = cos(Math.toRadians(ARC_HALF_DEG.toDouble())).toFloat()

            // Half chord on a circle: hc = r·sin(68°), so r = hc/sinA; the sagitta r·(1−cosA)
            // grows linearly with hc.
            fun radiusFor(hc: Float) = hc / sinA

            fun sagittaFor(hc: Float) = radiusFor(hc) * (1f - cosA)
            // Total height: the stroke, the arc rise, and a T/B letter row of 1.05 × letterSize.
            fun blockHFor(hc: Float) = stroke + sagittaFor(hc) + letterSize * 1.05f

            // Keeps an 8% side margin and half a stroke so the stroke stays inside w. Example
            // w=200: stroke 11, letter 15, hc 78.5, r≈84.7, sagitta≈53, block≈79.7.
            var halfChord = (w / 2f - 0.08f * w) - stroke / 2f
            val maxBlockH = blockH * 0.94f
            // The sagitta is linear in hc, so scaling hc by maxSagitta/sagitta fits the block; the
            // 0.4 floor can leave it taller than maxBlockH.
            if (blockHFor(halfChord) > maxBlockH) {
                val maxSagitta = maxBlockH - stroke - letterSize * 1.05f
                halfChord *= (maxSagitta / sagittaFor(halfChord)).coerceIn(0.4f, 1f)
            }
            val radius = radiusFor(halfChord)
            val sagitta = sagittaFor(halfChord)
            // Centra o bloco gauge na faixa vertical; o arco (r grande) sobe as pontas pro nível T/B.
            val arcTop = top + (blockH - blockHFor(halfChord)) / 2f + stroke / 2f
            val endY = arcTop + sagitta
            // Número derivado da sagitta: entra inteiro no arco.
            val numberSize = ((sagitta - stroke) / 0.85f).coerceAtLeast(12f)
            // Peak = caixa cinza grande atrás do T/B, altura ditada pela folga até peakBottom.
            val gaugeBottom = endY + stroke / 2f
            val peakRoom = peakBottom - gaugeBottom
            // Smallest of the width, number and room limits, then floored at the letter cap, so it
            // can overflow peakRoom.
            val peakCap = min(
                PEAK_CAP_OF_WIDTH * w,
                min(numberSize * CAP_HEIGHT * PEAK_CAP_OF_NUMBER, peakRoom - PEAK_ROW_MARGIN),
            ).coerceAtLeast(letterSize * CAP_HEIGHT)
            // The gap goes negative when the cap fills the room; the 1.5 px floor still separates
            // it from the arc.
            val gap = minOf((peakRoom - peakCap) / 2f, peakCap * 0.35f).coerceAtLeast(1.5f)
            val tbBottom = endY + stroke / 2f + letterSize * 0.95f
            return LeanGauge(
                stroke = stroke,
                radius = radius,
                arcTop = arcTop,
                endY = endY,
                halfChord = halfChord,
                letterSize = letterSize,
                letterBaseline = tbBottom,
                numberSize = numberSize,
                numberBaseline = endY + stroke * 0.3f,
                peakSize = peakCap / CAP_HEIGHT,
                peakBaseline = gaugeBottom + gap + peakCap,
            )
        }
    }
}
