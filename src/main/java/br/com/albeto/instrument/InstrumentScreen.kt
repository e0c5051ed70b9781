package br.com.albeto.instrument

import br.com.albeto.lean.CornerShadows
import br.com.albeto.turnbyturn.render.TurnScreen

/**
 * **The whole main screen as data**: lean angle, the corner values (hora, bateria, lá fora,
 * chuva), the riding metrics, the heading and the corner motion shadows.
 *
 * Holds **already-formatted** strings, so the renderer only places glyphs.
 *
 * [guidance] is non-null only while turn-by-turn guidance is shown.
 */
data class InstrumentScreen(
    val leanDeg: Int?,
    val shadows: CornerShadows,
    val clock: InstrumentCell,
    val battery: InstrumentCell,
    val outside: InstrumentCell,
    val rain: InstrumentCell,
    val rideTime: InstrumentCell,
    val rideDistance: InstrumentCell,
    val heading: InstrumentCell,
    /** Heading index; −1 when the heading is unknown. */
    val headingIndex: Int,
    val night: Boolean,
    val guidance: TurnScreen? = null,
) {
    /**
     * empty() labels every cell and gives it UNKNOWN; headingIndex −1 follows the unknown-heading
     * rule, and guidance stays null, so no turn-by-turn is shown. Only night comes from the
     * caller, so a blank screen still uses the right day or night tone.
     */
    companion object {
        /** The placeholder for a value nobody has produced yet. */
        const val UNKNOWN = "—"

        /** A blank screen: every value unknown, no lean, no guidance. */
        fun empty(night: Boolean): InstrumentScreen = InstrumentScreen(
            leanDeg = null,
            shadows = CornerShadows.NONE,
            clock = InstrumentCell("Hora", UNKNOWN),
            battery = InstrumentCell("Bateria", UNKNOWN),
            outside = InstrumentCell("Lá fora", UNKNOWN),
            rain = InstrumentCell("Chuva", UNKNOWN),
            rideTime = InstrumentCell("Tempo", UNKNOWN),
            rideDistance = InstrumentCell("Distância", UNKNOWN),
            heading = InstrumentCell("Rumo", UNKNOWN),
            headingIndex = -1,
            night = night,
        )
    }
}
