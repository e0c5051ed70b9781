/*
 * Computes the pixel rectangles of a dash column: a card holding the lean, caption and weather
 * rows, plus an optional music panel. `of` takes the card's insets and edges from DashColumnStyle
 * and splits the free height between the rows. If the rows overflow, it scales them down together,
 * then stacks them with a running y. The card ends where the last row ends, and the music panel
 * follows after a gap. `onDash` gets the column rectangle from DashGeometry and translates the
 * whole result to it.
 */
package br.com.albeto.projection.profile

import kotlin.math.roundToInt

/**
 * The column composition: the card with its lean, caption and weather rows, plus the
 * optional music panel, either floating over the map or as the classic full-height
 * column. It is a pure function of `(layout, columnW, columnH, blocks, night)`.
 */
data class DashColumnLayout(
    val card: PxRect,
    val lean: PxRect,
    val caption: PxRect?,
    val temperature: PxRect?,
    val rainLine: PxRect?,
    val strip: PxRect?,
    val music: PxRect?,
    val floating: Boolean,
    val background: Int,
) {
    /** The rows inside the card, top→bottom. */
    val rows: List<PxRect>
        get() = listOfNotNull(lean, caption, temperature, rainLine, strip)

    /**
     * The card, followed by the music panel when one exists.
     */
    val panels: List<PxRect>
        get() = listOfNotNull(card, music)

    /** Same composition translated by [dx]/[dy]. */
    fun offset(dx: Int, dy: Int): DashColumnLayout =
        copy(
            card = card.offset(dx, dy),
            lean = lean.offset(dx, dy),
            caption = caption?.offset(dx, dy),
            temperature = temperature?.offset(dx, dy),
            rainLine = rainLine?.offset(dx, dy),
            strip = strip?.offset(dx, dy),
            music = music?.offset(dx, dy),
        )

    /**
     * MUSIC and LEAN_ALONE fractions are of columnH, while LEAN_FRACTION and the row fractions are
     * of the free space; the four weather fractions plus two spacers sum to exactly 1.
     */
    companion object {
        const val LEAN_FRACTION = 0.34f
        const val LEAN_MIN_PX = 64f
        const val LEAN_MAX_PX = 96f
        const val TEMPERATURE_ROW = 0.34f
        const val RAIN_ROW = 0.30f
        const val STRIP_ROW = 0.32f
        const val CAPTION_FRACTION = 0.05f
        const val ROW_SPACER = 0.02f
        const val WEATHER_MAX_PX = 168f
        const val LEAN_ALONE_FRACTION = 0.20f
        const val MUSIC_WITH_WEATHER_FRACTION = 0.175f
        const val MUSIC_ALONE_FRACTION = 0.20f
        const val MARGIN_MUSIC_FRACTION = 0.17f

        /**
         * Lays the card rows out top to bottom between the card's top and bottom edges,
         * followed by the music panel; rows are scaled down together when they don't fit.
         */
        @JvmStatic
        fun of(
            layout: DashLayout,
            columnW: Int,
            columnH: Int,
            blocks: DashBlocks,
            night: Boolean,
        ): DashColumnLayout {
            // inset is non-zero only when layout.columnOverMap and columnW > 0, so it doubles as
            // the floating test.
            val inset = DashColumnStyle.cardInsetPx(layout, columnW)
            val floating = inset > 0
            // Keeps the card's top at least as far from the edge as its sides; in the classic
            // column both values are 0.
            val top = maxOf(DashColumnStyle.cardTopPx(layout, columnH), inset).toFloat()
            val bottom = (if (floating) DashColumnStyle.cardBottomPx(layout, columnH).toFloat() else columnH.toFloat())

            // Example with columnH 400: floating with weather gives 70 px, floating without
            // weather 80 px, classic 68 px.
            val mh = when {
                !blocks.music -> 0f
                !floating -> columnH * MARGIN_MUSIC_FRACTION
                !blocks.weather -> columnH * MUSIC_ALONE_FRACTION
                else -> columnH * MUSIC_WITH_WEATHER_FRACTION
            }
            // The gap between card and music exists only when both are floating; it equals the
            // side inset.
            val mg = if (!blocks.music || !floating) 0f else DashColumnStyle.cardGapPx(layout, columnW).toFloat()
            // Space left for the card rows after music and gap; it is clamped so that a tiny
            // column yields 0, not a negative height.
            val space = (bottom - top - mh - mg).coerceAtLeast(0f)

            var leanH: Float
            var capH: Float
            var tempH: Float
            var rainH: Float
            var stripH: Float
            var gap: Float
            if (!blocks.weather) {
                if (floating) {
                    // Example with columnH 400: lean is 80 px (clamped to 64–96) and the caption
                    // 20 px, independent of space; the scale-down below catches overflow.
                    leanH = (columnH * LEAN_ALONE_FRACTION).coerceIn(LEAN_MIN_PX, LEAN_MAX_PX)
                    capH = columnH * CAPTION_FRACTION
                } else {
                    // In the classic column the lean and caption rows fill all the space, 86 % to
                    // 14 %.
                    leanH = space * 0.86f
                    capH = space - leanH
                }
                tempH = 0f
                rainH = 0f
                stripH = 0f
                gap = 0f
            } else {
                // Example with space 200: the lean reserve is 68 (inside 64–96, under 90), so
                // avail is 132, giving temperature 44.88, rain 39.6, strip 42.24 and gap 2.64.
                // With space 100 the reserve clamps to 64, then to 45, so avail is 55.
                val avail = (space - (space * LEAN_FRACTION).coerceIn(LEAN_MIN_PX, LEAN_MAX_PX)
                    .coerceAtMost(0.45f * space)).coerceAtMost(WEATHER_MAX_PX)
                capH = 0f
                tempH = avail * TEMPERATURE_ROW
                rainH = if (blocks.rainLine) avail * RAIN_ROW else 0f
                stripH = if (blocks.strip) avail * STRIP_ROW else 0f
                gap = avail * ROW_SPACER
                // When floating, lean keeps exactly the reserve, so absent rain or strip rows
                // shrink the card. In the classic column, lean absorbs whatever the shown weather
                // rows leave, so the card fills space.
                leanH = if (floating) {
                    space - avail
                } else {
                    space - ((if (rainH > 0f) gap + rainH else 0f) + tempH + (if (stripH > 0f) gap + stripH else 0f))
                }
            }

            var stack = leanH + capH + tempH + (if (rainH > 0f) gap + rainH else 0f) + (if (stripH > 0f) gap + stripH else 0f)
            // Uniform scale-down, e.g. a stack of 100 in space 80 multiplies every height and the
            // gap by 0.8.
            if (stack > space && stack > 0f) {
                val f = space / stack
                leanH *= f; capH *= f; tempH *= f; rainH *= f; stripH *= f; gap *= f
            }

            val l = inset
            val r = columnW - inset

            // sequential layout: the running y accumulates the row heights
            var y = top
            // Both edges are rounded from the float y, so neighbouring rows share an edge and
            // rounding does not accumulate.
            fun row(h: Float): PxRect {
                val rect = PxRect(l, y.roundToInt(), r, (y + h).roundToInt())
                y += h
                return rect
            }

            val leanRect = row(leanH)
            val captionRect = if (capH > 0f) row(capH) else null
            val tempRect = if (tempH > 0f) row(tempH) else null
            val rainRect =
                if (rainH > 0f) {
                    y += gap
                    row(rainH)
                } else {
                    null
                }
            val stripRect =
                if (stripH > 0f) {
                    y += gap
                    row(stripH)
                } else {
                    null
                }
            // The card spans from top to the end of the last row, including the gaps between rows.
            val card = PxRect(l, top.roundToInt(), r, y.roundToInt())
            val music =
                if (blocks.music) {
                    // The music panel starts right after the card plus mg, so it can sit above
                    // bottom when the rows are short.
                    y += mg
                    row(mh)
                } else {
                    null
                }
            return DashColumnLayout(card, leanRect, captionRect, tempRect, rainRect, stripRect, music, floating, DashColumnStyle.backgroundArgb(layout, night))
        }

        /**
         * [of] placed at the column's position inside an [areaW]×[areaH] dash, or null
         * when [DashGeometry] yields no column.
         */
        @JvmStatic
        fun onDash(
            layout: DashLayout,
            areaW: Int,
            areaH: Int,
            blocks: DashBlocks,
            night: Boolean,
        ): DashColumnLayout? {
            // Elements 2 and 3 of the column rectangle serve as width and height, and elements 0
            // and 1 as the offset.
            val column = DashGeometry.columnRect(areaW, areaH) ?: return null
            return of(layout, column[2], column[3], blocks, night).offset(column[0], column[1])
        }
    }
}
