/*
 * Holds reusable anti-aliased paints and a swappable palette for drawing dash cards onto a Canvas;
 * the color getters read through the current palette, so reassigning pal changes every later draw.
 * The helpers set color, size or stroke on a shared paint before each draw, so no paint keeps
 * per-call state between uses. setShadows records the halo radius, which restoreArcShadow later
 * reapplies to the arc paint alone.
 */
package br.com.albeto.projection.video

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import br.com.albeto.projection.profile.ColumnPalette
import br.com.albeto.projection.profile.DashColumnStyle
import br.com.albeto.projection.profile.DashLayout
import kotlin.ranges.coerceAtLeast
import kotlin.text.trimEnd

/** Owns the shared atlas-column paints used by dash cards. */
class DashColumnPaints {
    var pal: ColumnPalette = DashColumnStyle.palette(DashLayout.DEFAULT, false)

    val pCard = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    val pBorder = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    val pText = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER; typeface = Typeface.create("sans-serif-condensed", Typeface.BOLD) }
    val pArc = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND }
    val pFill = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    val pLine = Paint().apply { color = 0xff1d4b55.toInt() }

    val accentColor: Int get() = pal.accent
    val trackColor: Int get() = pal.track
    val cornerShadowColor: Int get() = pal.cornerShadow
    val textColor: Int get() = pal.text
    val labelColor: Int get() = pal.label
    val sunColor: Int get() = pal.sun
    val moonColor: Int get() = pal.moon
    val cloudColor: Int get() = pal.cloud
    val stormCloudColor: Int get() = pal.stormCloud

    fun card(c: Canvas, r: RectF, columnW: Int) {
        // The corner radius comes from the session's layout and the column width, so every card in
        // one column gets the same rounding.
        val corner = DashColumnStyle.cornerRadiusPx(DashOverlay.layoutThisSession, columnW).toFloat()
        pCard.color = pal.background
        c.drawRoundRect(r, corner, corner, pCard)
        // A border color of 0 skips the outline entirely.
        if (pal.border != 0) {
            pBorder.color = pal.border; pBorder.strokeWidth = 1.5f
            // Insetting by half the 1.5 px stroke keeps the outline inside the card's bounds.
            val o = RectF(r); o.inset(0.75f, 0.75f)
            c.drawRoundRect(o, corner, corner, pBorder)
        }
    }

    fun ellipsized(text: String, maxW: Float): String {
        if (pText.measureText(text) <= maxW) return text
        val ell = "\u2026"
        val budget = maxW - pText.measureText(ell)
        // If even the ellipsis alone is wider than maxW, only the ellipsis is returned.
        if (budget <= 0f) return ell
        // breakText counts how many leading characters fit in the budget; trailing spaces are then
        // trimmed so the ellipsis sits next to a letter.
        val n = pText.breakText(text, true, budget, null)
        return text.take(n).trimEnd() + ell
    }

    private var haloRadius = 0f

    /** Sets or clears the halo shadow on the text, arc, fill and line paints; the radius scales with [w]. */
    fun setShadows(on: Boolean, w: Float) {
        // For example, w = 200 gives a 6 px halo, while any w below about 67 clamps to 2 px.
        val radius = (w * 0.03f).coerceAtLeast(2f)
        haloRadius = if (on) radius else 0f
        listOf(pText, pArc, pFill, pLine).forEach { paint ->
            if (on) paint.setShadowLayer(radius, 0f, 0f, pal.halo) else paint.clearShadowLayer()
        }
    }

    fun restoreArcShadow() {
        if (haloRadius > 0f) pArc.setShadowLayer(haloRadius, 0f, 0f, pal.halo)
        else pArc.clearShadowLayer()
    }

    fun divider(c: Canvas, w: Float, y: Float) {
        pLine.color = trackColor
        // For example, w = 100 gives 1.2, which clamps to 1.5; the line spans the middle 80% of
        // the width.
        pLine.strokeWidth = (w * 0.012f).coerceAtLeast(1.5f)
        c.drawLine(w * 0.10f, y, w - w * 0.10f, y, pLine)
    }

    /** Draw [text] fitted to [maxW] px. */
    fun fitText(c: Canvas, text: String, x: Float, baseline: Float, size: Float, maxW: Float, color: Int) {
        pText.color = color
        pText.textSize = size
        val measured = pText.measureText(text)
        // The size shrinks in proportion to the overflow, so size 20 with measured 150 and maxW
        // 100 becomes about 13.3; the measured > 0 check avoids dividing by zero.
        if (measured > maxW && measured > 0f) pText.textSize = size * maxW / measured
        c.drawText(text, x, baseline, pText)
    }

    companion object {
        private const val ELLIPSIS = "\u2026"
    }
}
