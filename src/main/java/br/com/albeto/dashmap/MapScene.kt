package br.com.albeto.dashmap

import br.com.albeto.turnbyturn.render.TurnScreen

/**
 * Everything the screen draws in one navigation frame, as pure data.
 */
data class MapScene(
    val status: GuidanceStatus,
    /** null while there is no tile to paint. */
    val view: MapView?,
    val routeId: Int,
    /** Start of the route span, in meters. */
    val routeFromM: Int,
    val turn: TurnScreen?,
    val arrival: String,
    val duration: String,
    val remaining: String,
    /** Lean angle in degrees, or null when unknown. */
    val leanDeg: Int?,
    val night: Boolean,
)
