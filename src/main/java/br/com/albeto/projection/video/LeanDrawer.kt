package br.com.albeto.projection.video

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF

import br.com.albeto.lean.CornerShadows
import br.com.albeto.projection.profile.LeanGauge

import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * The lean gauge on an Android canvas, the same recipe as the instrument screen's gauge: a ±68°
 * track, the last corner peaks as shadow arcs, the live lean as an accent arc from the top, the
 * lean number inside the arc and the E/D letters at the ends, each with its peak below. The
 * geometry is [LeanGauge.of]; this class only paints it.
 */
class LeanDrawer(private val paints: DashColumnPaints) {
    private val oval = RectF()

    /**
     * Paints the gauge across [w] between [top] and [bottom]; the peak rows may reach down to
     * [peakBottom]. [reading] is (lean°, speed km/h), negative lean to the left; null draws the
     * gauge at rest with a dash for the number.
     */
    fun draw(
        c: Canvas,
        reading: Pair<Float, Float>?,
        w: Float,
        top: Float,
        bottom: Float,
        corners: CornerShadows,
        peakBottom: Float = bottom,
    ) {
        if (w <= 0f || bottom <= top) return
        val g = LeanGauge.of(w, top, bottom, peakBottom)
        val cx = w / 2f
        val cy = g.arcTop + g.radius
        oval.set(cx - g.radius, cy - g.radius, cx + g.radius, cy + g.radius)
        paints.pArc.strokeWidth = g.stroke
        // Track, then the shadow extents and the lean over it.
        arc(c, -LeanGauge.ARC_HALF_DEG, LeanGauge.ARC_HALF_DEG, paints.pal.arcTrack)
        if (corners.leftDeg > 0) arc(c, sweepOf(-corners.leftDeg.toFloat()), 0f, paints.cornerShadowColor)
        if (corners.rightDeg > 0) arc(c, 0f, sweepOf(corners.rightDeg.toFloat()), paints.cornerShadowColor)
        val lean = reading?.first?.roundToInt()
        if (lean != null && lean != 0) {
            val s = sweepOf(lean.toFloat())
            // A wider glow under the core; the halo shadow would blur it twice, so it is off for
            // the glow and put back for the core.
            paints.pArc.clearShadowLayer()
            paints.pArc.strokeWidth = g.stroke * 1.6f
            arc(c, minOf(0f, s), maxOf(0f, s), paints.pal.arcGlow)
            paints.restoreArcShadow()
            paints.pArc.strokeWidth = g.stroke
            arc(c, minOf(0f, s), maxOf(0f, s), paints.pal.arcCore)
        }
        // Short upright mark at the top of the arc.
        paints.pLine.color = paints.textColor
        paints.pLine.strokeWidth = 2f
        c.drawLine(cx, g.arcTop - g.stroke * 0.8f, cx, g.arcTop + g.stroke * 0.8f, paints.pLine)

        paints.pText.textAlign = Paint.Align.CENTER
        val number = lean?.let { "${abs(it)}°" } ?: "—"
        paints.fitText(c, number, cx, g.numberBaseline, g.numberSize, g.halfChord * 1.5f, paints.textColor)
        side(c, "E", corners.leftDeg, cx - g.halfChord, lean != null && lean < 0, g)
        side(c, "D", corners.rightDeg, cx + g.halfChord, lean != null && lean > 0, g)
    }

    /** One corner: the letter (accent while leaning that way) and, with a peak, its angle below. */
    private fun side(c: Canvas, letter: String, peakDeg: Int, x: Float, active: Boolean, g: LeanGauge) {
        val mark = if (active) paints.accentColor else paints.labelColor
        paints.fitText(c, letter, x, g.letterBaseline, g.letterSize, g.letterSize * 2f, mark)
        if (peakDeg > 0) {
            paints.fitText(c, "$peakDeg°", x, g.peakBaseline, g.peakSize, g.peakMaxWidth, paints.textColor)
        }
    }

    /** An arc from [from] to [to] degrees of sweep, clockwise from straight up. */
    private fun arc(c: Canvas, from: Float, to: Float, color: Int) {
        if (to <= from) return
        paints.pArc.color = color
        // Android angles run clockwise from three o'clock, so straight up is 270°.
        c.drawArc(oval, 270f + from, to - from, false, paints.pArc)
    }

    /** A lean of ±[FULL_SCALE_DEG] fills the track to its ends; beyond that it is clamped. */
    private fun sweepOf(leanDeg: Float): Float =
        leanDeg.coerceIn(-FULL_SCALE_DEG, FULL_SCALE_DEG) / FULL_SCALE_DEG * LeanGauge.ARC_HALF_DEG

    private companion object {
        const val FULL_SCALE_DEG = 60f
    }
}
