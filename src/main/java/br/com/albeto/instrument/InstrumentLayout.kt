/*
 * Builds a pixel layout for an instrument screen of a given size: the lean-gauge area, eight value
 * cells and divider bars. `of` picks a padding and chooses a wide or tall arrangement by aspect
 * ratio, and `gauge` sizes the gauge geometry from whichever gauge area results. `sweepOf` and
 * `arcPoint` then turn a lean angle into a point on that arc, using the arc centre derived from
 * the gauge area.
 */
package br.com.albeto.instrument

import br.com.albeto.projection.profile.LeanGauge
import br.com.albeto.projection.profile.PxRect
import br.com.albeto.turnbyturn.render.Pt
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Pane map of the instrument screen as a pure geometry table, in pixels.
 */
class InstrumentLayout private constructor(
    val width: Int,
    val height: Int,
    val gaugeArea: PxRect,
    val gauge: LeanGauge,
    val clock: PxRect,
    val battery: PxRect,
    val outside: PxRect,
    val rain: PxRect,
    val rideTime: PxRect,
    val rideDistance: PxRect,
    val heading: PxRect,
    val rose: PxRect,
    val dividers: List<PxRect>,
) {

    /** Centre of the gauge arc. */
    val arcCenterX: Double get() = gaugeArea.left + (gaugeArea.right - gaugeArea.left) / 2.0
    /**
     * The arc centre sits one radius below the arc's top, so sweep 0 lands exactly at
     * gaugeArea.top + arcTop.
     */
    val arcCenterY: Double get() = (gaugeArea.top + gauge.arcTop + gauge.radius).toDouble()

    /** Maps a lean angle, clamped to ±60°, to degrees of sweep on the arc; 0° is straight up. */
    fun sweepOf(leanDeg: Float): Double {
        // A ±60° lean spans ±68° of sweep: 30° gives 34°, and 90° is clamped to 60° and gives 68°.
        val clamped = leanDeg.coerceIn(-InstrumentRenderer.FULL_SCALE_DEG, InstrumentRenderer.FULL_SCALE_DEG)
        return (clamped / InstrumentRenderer.FULL_SCALE_DEG * 68f).toDouble()
    }

    /** A point on the arc at the given sweep, measured clockwise from straight up:
     *  left is negative, right is positive. */
    fun arcPoint(sweepDeg: Double): Pt {
        // Screen y grows downward, so y subtracts the cosine; sweep 0 gives (centreX, centreY −
        // radius), the top of the arc.
        val a = sweepDeg * Math.PI / 180.0
        return Pt(
            arcCenterX + gauge.radius * sin(a),
            arcCenterY - gauge.radius * cos(a),
        )
    }

    val cells: List<PxRect> get() =
        listOf(clock, battery, outside, rain, rideTime, rideDistance, heading, rose)

    companion object {
        fun of(width: Int, height: Int): InstrumentLayout {
            require(width >= 160 && height >= 120) { "picture too small: ${width}x$height" }
            // Padding is 6% of the shorter side, at least 6px: 320×240 gives 14.4, which rounds to
            // 14.
            val pad = (min(width, height) * 0.06f).roundToInt().coerceAtLeast(6)
            // The wide layout is used when width/height ≥ 1.5: 480×320 is wide, 400×320 is tall.
            return if (width * 2 >= height * 3) wide(width, height, pad) else tall(width, height, pad)
        }

        private fun wide(w: Int, h: Int, p: Int): InstrumentLayout {
            // The gauge takes the left 60%, with ride time and distance below it; the right column
            // holds three rows of two cells.
            val gaugeRight = (w * 0.60f).roundToInt()
            val left = p
            val right = w - p
            val gaugeBottom = p + ((h - 2 * p) * 0.64f).roundToInt()
            val gaugeArea = PxRect(left, p, gaugeRight - p / 2, gaugeBottom)

            val tripTop = gaugeBottom + p / 2
            val (rideTime, rideDistance) = twoCells(left, tripTop, gaugeRight - p / 2, h - p, p)

            // Right column: three value rows.
            val rightLeft = gaugeRight + p / 2
            val rows = 3
            // Integer division can leave up to two spare pixels under the last row.
            val rowHeight = (h - 2 * p) / rows
            fun row(i: Int): Pair<PxRect, PxRect> =
                twoCells(rightLeft, p + i * rowHeight, right, p + (i + 1) * rowHeight, p)
            val (clock, battery) = row(0)
            val (outside, rain) = row(1)
            val (heading, rose) = row(2)

            // A 2px vertical bar centred on gaugeRight, in the p/2 gaps on either side of it.
            val dividers = listOf(PxRect(gaugeRight - 1, p, gaugeRight + 1, h - p))
            return InstrumentLayout(w, h, gaugeArea, gauge(gaugeArea), clock, battery,
                outside, rain, rideTime, rideDistance, heading, rose, dividers)
        }

        private fun tall(w: Int, h: Int, p: Int): InstrumentLayout {
            val gaugeBottom = p + ((h - 2 * p) * 0.42f).roundToInt()
            val gaugeArea = PxRect(p, p, w - p, gaugeBottom)
            val rowsTop = gaugeBottom + p / 2
            val rowHeight = (h - p - rowsTop) / 4
            fun row(i: Int): Pair<PxRect, PxRect> =
                twoCells(p, rowsTop + i * rowHeight, w - p, rowsTop + (i + 1) * rowHeight, p)
            val (clock, battery) = row(0)
            val (outside, rain) = row(1)
            val (rideTime, rideDist) = row(2)
            val (heading, rose) = row(3)
            // A 2px horizontal bar centred p/4 below the gauge, inside the p/2 gap above the rows.
            val dividers = listOf(PxRect(p, gaugeBottom + p / 4 - 1, w - p, gaugeBottom + p / 4 + 1))
            return InstrumentLayout(w, h, gaugeArea, gauge(gaugeArea), clock, battery,
                outside, rain, rideTime, rideDist, heading, rose, dividers)
        }

        /** Gauge geometry sized to the area. */
        private fun gauge(area: PxRect): LeanGauge =
            LeanGauge.of(
                (area.right - area.left).toFloat(),
                0f,
                (area.bottom - area.top).toFloat(),
            )

        private fun twoCells(left: Int, top: Int, right: Int, bottom: Int, pad: Int): Pair<PxRect, PxRect> {
            // The gap between the halves is pad/2 on each side of mid; with an odd pad, that gap
            // is one pixel narrower than pad.
            val mid = (left + right) / 2
            return PxRect(left, top, mid - pad / 2, bottom) to PxRect(mid + pad / 2, top, right, bottom)
        }
    }
}
