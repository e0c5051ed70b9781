package br.com.albeto.instrument

import br.com.albeto.projection.profile.PxRect
import br.com.albeto.turnbyturn.render.Pt
import br.com.albeto.turnbyturn.render.Shapes
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Raster of one instrument frame, [width]×[height] packed ARGB pixels.
 *
 * It draws into an [ArgbCanvas] rather than a platform Canvas. Drawn here are the lean
 * gauge with the left and right shadow extents, the data cells and the heading rose.
 */
class InstrumentRenderer(val width: Int, val height: Int) {

    val layout = InstrumentLayout.of(width, height)
    private val canvas = ArgbCanvas(width, height, InstrumentPalette.DAY.background)

    fun render(screen: InstrumentScreen): IntArray {
        val p = InstrumentPalette.of(screen.night)
        // Every frame starts from a full clear, so a day/night switch leaves no stale pixels.
        canvas.clear(p.background)

        for (r in layout.dividers) {
            canvas.fillRect(r.left, r.top, r.right - r.left, r.bottom - r.top, p.track)
        }
        // Drawing order matters, because later draws paint over earlier ones: dividers, then the
        // gauge, then the cells, then the rose.
        drawGauge(screen, p)

        cell(layout.clock, screen.clock, p)
        cell(layout.battery, screen.battery, p)
        cell(layout.outside, screen.outside, p)
        cell(layout.rain, screen.rain, p)
        cell(layout.rideTime, screen.rideTime, p)
        cell(layout.rideDistance, screen.rideDistance, p)
        cell(layout.heading, screen.heading, p)
        drawRose(layout.rose, screen.headingIndex, p)

        return canvas.pixels
    }

    // ======================================================= the gauge

    private fun drawGauge(screen: InstrumentScreen, p: InstrumentPalette) {
        val g = layout.gauge
        val area = layout.gaugeArea
        val sw = g.stroke.toDouble()

        // Track first, then the shadow extents and the lean over it.
        arc(-68.0, 68.0, sw, p.track)
        // Shadow peaks are positive degrees. The left one is negated and runs from its sweep up to
        // 0, keeping from ≤ to, as arc requires.
        if (screen.shadows.leftDeg > 0) {
            arc(layout.sweepOf(-screen.shadows.leftDeg.toFloat()), 0.0, sw, p.cornerShadow)
        }
        if (screen.shadows.rightDeg > 0) {
            arc(0.0, layout.sweepOf(screen.shadows.rightDeg.toFloat()), sw, p.cornerShadow)
        }
        val lean = screen.leanDeg
        // Null or zero lean draws no accent. min/max orders the ends because a reversed span draws
        // nothing.
        if (lean != null && lean != 0) {
            val s = layout.sweepOf(lean.toFloat())
            arc(min(0.0, s), max(0.0, s), sw, p.accent)
        }

        // Short upright mark at the top of the arc.
        val top = layout.arcPoint(0.0)
        // The mark is 2 px wide and 1.6 strokes tall, centred vertically on the arc's top point.
        canvas.fillRect(
            (top.x - 1).roundToInt(), (top.y - sw * 0.8).roundToInt(),
            2, (sw * 1.6).roundToInt(), p.text,
        )

        // Central number, centred on the arc.
        val leanStr = InstrumentFeed.leanText(lean)
        val leanScale = InstrumentText.fitScale(
            leanStr,
            (g.halfChord * 1.5f).toInt(),
            (g.numberSize * 0.71f).toInt().coerceAtLeast(7),
            MIN_SCALE,
            24,
        )
        // Text is placed by its top edge, so the cap height is taken off the baseline.
        val numTop = area.top + g.numberBaseline - InstrumentText.capHeight(leanScale)
        canvas.text(
            leanStr,
            (layout.arcCenterX - InstrumentText.width(leanStr, leanScale) / 2.0).roundToInt(),
            numTop.roundToInt(),
            leanScale, p.text,
        )

        // Corner labels.
        val cornerScale = scaleForCap(g.letterSize * 0.71f)
        val peakScale = scaleForCap(g.peakCapHeight)

        val leftX = layout.arcCenterX - g.halfChord
        val rightX = layout.arcCenterX + g.halfChord
        // Negative lean counts as the left side, positive as the right. Null leaves both sides
        // inactive.
        val leftActive = lean != null && lean < 0
        val rightActive = lean != null && lean > 0

        val leftPeak = screen.shadows.leftDeg
        val rightPeak = screen.shadows.rightDeg
        drawSide("E", leftPeak, leftX, leftActive, cornerScale, peakScale, p, letterFirst = true)
        drawSide("D", rightPeak, rightX, rightActive, cornerScale, peakScale, p, letterFirst = false)
    }

    /**
     * One corner. Without a peak only the letter is drawn, in the accent while that side
     * is active; with a peak the letter and the peak angle are drawn together ("E 50°"
     * on the left, "50° D" on the right), the letter kept over [letterCenterX].
     */
    private fun drawSide(
        letter: String,
        peakDeg: Int,
        letterCenterX: Double,
        active: Boolean,
        cornerScale: Int,
        peakScale: Int,
        p: InstrumentPalette,
        letterFirst: Boolean,
    ) {
        val g = layout.gauge
        val areaTop = layout.gaugeArea.top
        val mark = if (active) p.accent else p.label

        if (peakDeg <= 0) {
            val y = areaTop + g.letterBaseline - InstrumentText.capHeight(cornerScale)
            canvas.text(letter, (letterCenterX - InstrumentText.width(letter, cornerScale) / 2.0).roundToInt(), y.roundToInt(), cornerScale, mark)
        } else {
            val line = if (letterFirst) "$letter $peakDeg°" else "$peakDeg° $letter"
            val lineW = InstrumentText.width(line, peakScale)
            val y = areaTop + g.peakBaseline - InstrumentText.capHeight(peakScale)
            // The letter sits centred on the label column, so a leading letter puts the
            // block's left edge half a letter before the centre; a trailing one mirrors it.
            val letterHalf = InstrumentText.width(letter, peakScale) / 2.0
            val x = if (letterFirst) letterCenterX - letterHalf else letterCenterX + letterHalf - lineW
            canvas.text(line, x.roundToInt(), y.roundToInt(), peakScale, p.text)
        }
    }

    /** A stroked arc, sampled every [ARC_STEP_DEG] degrees of sweep and filled as one shape. */
    private fun arc(fromSweepDeg: Double, toSweepDeg: Double, strokePx: Double, color: Int) {
        val span = toSweepDeg - fromSweepDeg
        // Spans under 0.05°, and any reversed span, draw nothing.
        if (span < 0.05) return
        // One segment per 3° of sweep, at least one. The full 136° track gives 45 segments and 46
        // points.
        val steps = (span / ARC_STEP_DEG).toInt().coerceAtLeast(1)
        val pts = ArrayList<Pt>(steps + 1)
        for (i in 0..steps) pts.add(layout.arcPoint(fromSweepDeg + span * i / steps))
        canvas.fillUnion(Shapes.stroke(pts, strokePx, true), color)
    }

    // =============================================================== the data cells

    private fun cell(r: PxRect, c: InstrumentCell, p: InstrumentPalette) {
        val w = r.right - r.left
        val h = r.bottom - r.top
        val innerTop = r.top + 6
        val labelScale = 2
        canvas.text(fitText(c.label, w, labelScale), r.left, innerTop, labelScale, p.label)

        val valueTop = innerTop + InstrumentText.capHeight(labelScale) + 8
        // The value gets seven ninths of the height left under the label.
        val availH = (r.bottom - valueTop) * 7 / 9
        // The value is skipped when there is less room than a scale-2 cap height.
        if (availH >= InstrumentText.capHeight(MIN_SCALE) && h > 0) {
            val scale = InstrumentText.fitScale(c.value, w, availH, MIN_SCALE, MAX_VALUE_SCALE)
            val color = if (c.tone == InstrumentTone.WARN) p.warn else p.text
            // fitScale may stop at MIN_SCALE and still be too wide, so the text is cut as well.
            canvas.text(fitText(c.value, w, scale), r.left, valueTop, scale, color)
        }
    }

    /** Truncate glyph by glyph until the text fits the cell width. */
    private fun fitText(text: String, maxWidth: Int, scale: Int): String {
        var s = InstrumentText.glyphs(text)
        // Stops at the empty string when not even one glyph fits.
        while (s.length > 0 && InstrumentText.width(s, scale) > maxWidth) s = s.dropLast(1)
        return s
    }

    // ============================================================ the heading rose

    /**
     * A fixed ring with a north tick and, when a heading is known, a needle pointing
     * at one of eight directions.
     */
    private fun drawRose(r: PxRect, headingIndex: Int, p: InstrumentPalette) {
        val w = r.right - r.left
        val h = r.bottom - r.top
        val radius = min(w, h) * 0.36
        // Radius is 36% of the shorter side. Cells under about 23 px on that side get no rose.
        if (radius < 8.0) return
        val cx = r.left + w / 2.0
        val cy = r.top + h / 2.0
        val ringW = (radius * 0.12).coerceAtLeast(2.0)

        // Even-odd fill of two concentric circles leaves only the ring between them.
        canvas.fillEvenOdd(
            listOf(Shapes.circle(cx, cy, radius), Shapes.circle(cx, cy, radius - ringW)),
            p.track,
        )
        // North tick on the ring.
        canvas.fillRect(
            (cx - 1).roundToInt(), (cy - radius - ringW).roundToInt(),
            2, (ringW * 2.5).roundToInt(), p.label,
        )

        // A negative index draws the ring without a needle.
        if (headingIndex >= 0) {
            // Each index step is 45° clockwise from north, the same convention as arcPoint. For
            // example, index 2 points right.
            val ang = headingIndex * 45.0 * PI / 180.0
            val tipLen = radius * 0.82
            val tip = Pt(cx + tipLen * sin(ang), cy - tipLen * cos(ang))
            val tailLen = radius * 0.35
            val tail = Pt(cx - tailLen * sin(ang), cy + tailLen * cos(ang))
            canvas.fillUnion(
                listOf(Shapes.arrowHead(tail, tip, radius * 1.17, radius * 0.30)),
                p.accent,
            )
        }
    }

    /**
     * Cap height in pixels over 7, rounded. For example, 20 px gives 3, and small sizes floor at
     * MIN_SCALE.
     */
    private fun scaleForCap(capPx: Float): Int =
        (capPx / 7f).roundToInt().coerceAtLeast(MIN_SCALE)

    companion object {
        const val MIN_SCALE = 2
        const val MAX_VALUE_SCALE = 7
        const val FULL_SCALE_DEG = 60f
        private const val ARC_STEP_DEG = 3.0
    }
}
