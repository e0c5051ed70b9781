package br.com.albeto.aacontrol

import br.com.albeto.projection.profile.DashZones
import kotlin.math.roundToInt

/**
 * The fault banner shown when the phone's Android Auto server stays silent and
 * no session forms. The fix is a tap deep inside the Android Auto phone app's
 * settings, so the hint spells out the exact path. The geometry lives here,
 * pure, so the banner stays clear of the dashboard rail and the column image.
 */
object AaServerHint {
    /** The fault headline. */
    const val TITLE = "Android Auto não respondeu"

    /** The fix, one step per line. */
    val LINES: List<String> = listOf(
        "No celular: Android Auto › ⋮ ›",
        "Iniciar servidor da unidade principal",
    )

    /** Clearance kept past the rail and before the column image. */
    private const val GAP = 10

    /**
     * Base sizes in pixels for an area 386 px tall, scaled by px(). For example, at areaHeight 772
     * the scale is 2, so MIN_WIDTH becomes 720 and GAP becomes 20.
     */
    private const val MIN_WIDTH = 360
    private const val MAX_WIDTH = 520
    private const val TITLE_PX = 30
    private const val LINE_PX = 24
    const val LINE_GAP = 6
    const val TITLE_GAP = 12
    private const val PADDING = 16
    private const val TOP = 64

    private const val RAIL_RIGHT = 90f

    private fun px(scale: Float, basePx: Int): Int = (scale * basePx).roundToInt()

    /**
     * Resolve the banner's rect, or `null` when the area cannot hold it. `railRight`
     * is the rail's right edge; `columnLeft` is the column image's left edge (or
     * `null` when there is none).
     */
    fun layout(areaWidth: Int, areaHeight: Int, railRight: Int, columnLeft: Int?): Layout? {
        if (areaWidth <= 0 || areaHeight <= 0) return null
        // Everything scales with height only, so a wider area gains room but not larger text.
        val scale = areaHeight / 386f
        val gap = px(scale, GAP)
        // The rail edge is at least RAIL_RIGHT/800 of the width, even if a smaller railRight is
        // passed. For example, an 800 px wide area gives an edge of at least 90.
        val railEdge = maxOf(railRight, (areaWidth * (RAIL_RIGHT / 800f)).roundToInt())
        val left = railEdge + gap
        // Without a column image the right bound is the area's edge, and a column past the edge is
        // clipped to it.
        val width = ((columnLeft ?: areaWidth).coerceAtMost(areaWidth) - gap - left)
        if (width < px(scale, MIN_WIDTH)) return null
        val w = minOf(width, px(scale, MAX_WIDTH))
        val padding = px(scale, PADDING)
        val titlePx = px(scale, TITLE_PX)
        val linePx = px(scale, LINE_PX)
        // At scale 1 the height is 16*2 + 30 + 12 + 2*24 + 1*6 = 128.
        val height = padding * 2 +
            titlePx + px(scale, TITLE_GAP) +
            LINES.size * linePx + (LINES.size - 1) * px(scale, LINE_GAP)
        // Sit at TOP, but never reach into the dash track toast band below;
        // give up when there is no room above it.
        val top = minOf(px(scale, TOP), (DashZones.DASH_TRACK_TOAST[1] * areaHeight).toInt() - gap - height)
        if (top < 0) return null
        // When MAX_WIDTH caps the banner, it is centred in the free span. For example, at 800x386
        // with no column: left 100, width 690, w 520, so the banner starts at 185.
        val centredLeft = left + (width - w) / 2
        return Layout(centredLeft, top, w, height, titlePx, linePx, padding)
    }

    /**
     * Show the banner only while the server stays silent, no session is live,
     * and an idle frame arrived.
     */
    fun visible(serverSilent: Boolean, sessionLive: Boolean, idleFrame: Boolean): Boolean =
        serverSilent && !sessionLive && idleFrame

    data class Layout(val left: Int, val top: Int, val width: Int, val height: Int,
                      val titlePx: Int, val linePx: Int, val paddingPx: Int) {
        val right: Int get() = left + width
        val bottom: Int get() = top + height
    }
}
