/*
 * Holds the rail column's pixel sizes and derives from them the inner width and each block style's
 * unstretched height by plain integer sums.
 */
package br.com.albeto.projection.profile

// Pixel metrics of the rail column; naturalHeight gives the unstretched height of a block per style.
data class RailMetrics(
    val width: Int,
    val padLeft: Int,
    val padRight: Int,
    val icon: Int,
    val gap: Int,
    val valueSize: Int,
    val valueCap: Int,
    val unitSize: Int,
    val lineSize: Int,
    val lineCap: Int,
    val lineStep: Int,
    val pairGap: Int,
    val small: Int,
    val headerRow: Int,
    val panelPad: Int,
) {
    val contentWidth: Int get() = width - padLeft - padRight

    fun naturalHeight(style: RailBlockStyle): Int = when (style) {
        // STATUS puts panel padding above and below the value and adds two more pixels; for
        // example, headerRow 20, panelPad 4, gap 2 and valueCap 30 give 62.
        RailBlockStyle.STATUS -> headerRow + panelPad + gap + valueCap + panelPad + 2
        RailBlockStyle.VALUE -> icon + gap + valueCap
        RailBlockStyle.LINES -> icon + gap + lineCap + lineStep
        RailBlockStyle.PAIR -> pairGap + valueCap + valueCap
    }
}
