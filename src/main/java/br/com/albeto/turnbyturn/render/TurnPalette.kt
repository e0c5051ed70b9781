package br.com.albeto.turnbyturn.render

/**
 * Colours of the turn card, tweakable here without touching the renderer.
 * Background is black (luma 16).
 */
data class TurnPalette(
    val background: Yuv = Yuv(16, 128, 128),
    val arrow: Yuv = Yuv.fromRgb(46, 196, 222),            // lit arrow: light blue
    val dim: Yuv = Yuv.fromRgb(85, 91, 99),               // dimmed arrow parts: grey
    val distance: Yuv = Yuv(235, 128, 128),
    val street: Yuv = Yuv.fromRgb(200, 205, 210),          // street text: pale grey
    val ringText: Yuv = Yuv(235, 128, 128),
)
