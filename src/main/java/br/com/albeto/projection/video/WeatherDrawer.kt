package br.com.albeto.projection.video

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF

import br.com.albeto.projection.profile.PxRect
import br.com.albeto.weather.ForecastBar
import br.com.albeto.weather.RainLevel
import br.com.albeto.weather.Weather
import br.com.albeto.weather.WeatherCondition
import br.com.albeto.weather.WeatherDisplay

import kotlin.math.cos
import kotlin.math.min

/**
 * Draws the weather readout — the big condition glyph, the current temperature with the today high/low
 * (`▲31 ▼18`), the rain-outlook band, and the hour-by-hour rain-probability strip — into the dashboard's
 * weather bands.
 */
internal class WeatherDrawer(private val paints: DashColumnPaints) {

    /**
     * The full weather readout: the large condition glyph, the current temperature with a `▲high ▼low`
     * line beneath it, the outlook card, and the hour-by-hour rain-probability strip. [drawCompact] draws a
     * shorter two-row variant.
     */
    fun draw(c: Canvas, wx: WeatherDisplay, w: Float, temperature: PxRect, rainLine: PxRect?, strip: PxRect?) {
        val pal = paints.pal
        // Big condition glyph on the left of the band, the temperature to its right.
        val glyphSize = min(temperature.height * 0.86f, w * 0.32f)
        val gx = w * 0.08f
        // Centred vertically in the band, then nudged down by 3% of its height.
        val gy = temperature.top + (temperature.height - glyphSize) / 2f + temperature.height * 0.03f
        drawGlyph(c, wx.condition, wx.isDay, gx, gy, glyphSize)

        // The paints are shared, so every block sets its own alignment and colour before drawing.
        paints.pText.textAlign = Paint.Align.RIGHT
        val glyphRight = gx + glyphSize + w * 0.03f
        val hasHiLo = wx.high != null && wx.low != null
        val tempSize = temperature.height * if (hasHiLo) 0.6f else 0.72f
        // With a high/low line the baseline sits at 60% of the band, leaving room for that line at
        // 94%. Without it the text is centred vertically.
        val tempBase = temperature.top + if (hasHiLo) temperature.height * 0.6f else temperature.height * 0.5f + tempSize * 0.36f
        // Right-align the temperature; fitText shrinks it to fit the space right of the glyph.
        paints.fitText(c, wx.temperature, w - gx, tempBase, tempSize,
            (w - gx - glyphRight).coerceAtLeast(1f), paints.textColor)

        if (hasHiLo) {
            drawHiLo(c, w - gx, temperature.top + temperature.height * 0.94f, temperature.height * 0.27f,
                wx.high!!, wx.low!!, maxW = w - gx - glyphRight)
        }

        val o = wx.outlook
        // Outlook card: a wet/dry accent bar, a headline and a supporting detail line.
        rainLine?.let { ln ->
            val barW = (w * 0.03f).coerceAtLeast(3f)
            val bx = w * 0.08f
            paints.pFill.color = if (o.wet) pal.rain else paints.trackColor
            c.drawRoundRect(RectF(bx, ln.top + ln.height * 0.08f, bx + barW, ln.top + ln.height * 0.92f), barW / 2f, barW / 2f, paints.pFill)
            paints.pText.textAlign = Paint.Align.LEFT
            val textX = bx + barW + w * 0.05f
            // Same right margin as the strip below (`w * 0.08f`).
            val textMaxW = w - w * 0.08f - textX
            val headSize = min(ln.height * 0.48f, w * 0.15f)
            paints.fitText(c, o.headline, textX, ln.top + headSize * 0.92f, headSize, textMaxW, paints.textColor)
            paints.fitText(c, o.detail, textX, ln.top + headSize * 0.92f + headSize * 0.98f, headSize * 0.80f, textMaxW, paints.labelColor)
        }

        // Rain strip: up to 12 hourly bars, taller for likelier rain. "agora" labels the first slot and the
        // seventh bar's hour of day labels the middle of the timeline.
        strip?.let { r ->
            val labelSize = ((r.bottom - r.top) * 0.26f).coerceIn(10f, 14f)
            // Reserves 1.45 label heights under the bars for the time labels.
            val strBottom = r.bottom - labelSize * 1.45f
            drawStrip(c, o.bars, left = w * 0.08f, top = r.top.toFloat(), right = w - w * 0.08f, bottom = strBottom)
            val bars = o.bars
            if (bars.isNotEmpty()) {
                val x0 = w * 0.08f
                // Uses the same margins and 12-way split as drawStrip, so the labels line up with
                // the bar slots.
                val slot = (w - 2 * x0) / 12
                val tb = r.bottom - labelSize * 0.25f
                paints.pText.textAlign = Paint.Align.LEFT
                // "agora" may run across up to 4.5 slots before fitText shrinks it.
                paints.fitText(c, NOW, x0, tb, labelSize, slot * 4.5f, paints.labelColor)
                bars.getOrNull(6)?.let { mid ->
                    paints.pText.textAlign = Paint.Align.CENTER
                    // 6.5 slots is the centre of slot index 6, the seventh bar. With slot 20 it is
                    // x0 + 130.
                    paints.fitText(c, Weather.hourLabel(mid.hour), x0 + 6.5f * slot, tb, labelSize, slot * 3f, paints.labelColor)
                }
            }
        }
    }

    /**
     * Compact weather: a small glyph and the temperature on the top row, the short outlook line with its
     * wet/dry accent bar on the row below.
     */
    fun drawCompact(c: Canvas, wx: WeatherDisplay, w: Float, h: Float) {
        // Two rows in the given band: the glyph + temperature on the top 56% of the height, the outlook below.
        val pal = paints.pal
        val left = w * 0.07f
        val topH = h * 0.56f
        val glyphSize = min(topH * 0.92f, w * 0.30f)
        // Centred in the top row and nudged down by 3% of the full height.
        drawGlyph(c, wx.condition, wx.isDay, left, topH / 2f - glyphSize / 2f + h * 0.03f, glyphSize)
        paints.pText.textAlign = Paint.Align.RIGHT
        // Temperature right-aligned; the font scales with the row (fitText shrinks it only if too long).
        val tempSize = topH * 0.70f
        paints.fitText(c, wx.temperature, w - left, topH / 2f + tempSize * 0.36f + h * 0.03f, tempSize,
            (w - left - (left + glyphSize + w * 0.04f)).coerceAtLeast(1f), paints.textColor)

        val o = wx.outlook
        // Bottom row: a wet/dry accent bar + the short outlook line.
        val lowH = h - topH
        val barW = (w * 0.03f).coerceAtLeast(3f)
        val bx = w * 0.07f
        paints.pFill.color = if (o.wet) pal.rain else paints.trackColor
        c.drawRoundRect(RectF(bx, topH + lowH * 0.12f, bx + barW, h - lowH * 0.22f), barW / 2f, barW / 2f, paints.pFill)
        paints.pText.textAlign = Paint.Align.LEFT
        // The outlook text size is capped by both the remaining row height and the column width.
        val textMaxW = w - left - (bx + barW + w * 0.05f)
        val outSize = min(lowH * 0.62f, w * 0.13f)
        paints.fitText(c, o.compact, bx + barW + w * 0.05f, topH + lowH * 0.68f, outSize, textMaxW, paints.textColor)
    }

    /**
     * The today high/low line, right-aligned at [right] on [baseline]: `▲31` in the text colour, then
     * `▼18` in the label colour. The arrows are drawn as small triangles before each value.
     */
    private fun drawHiLo(c: Canvas, right: Float, baseline: Float, size: Float, hi: String, lo: String, maxW: Float) {
        paints.pText.textAlign = Paint.Align.LEFT
        // Shrink the whole line to fit maxW.
        paints.pText.textSize = size
        val triW = size * 0.62f

        // Width of the whole line: two triangles, both value strings, and 0.95 × size of spacing
        // between the parts.
        fun total(t: Float) = t * 2 + paints.pText.measureText(hi) + paints.pText.measureText(lo) + size * 0.95f
        val wNeeded = total(triW)
        // Shrinks the whole line in proportion so it fits maxW, e.g. wNeeded 120 and maxW 90 give
        // 0.75 × size. The wNeeded > 0 check keeps an empty line from dividing by zero.
        val s = if (wNeeded > maxW && wNeeded > 0f) size * (maxW / wNeeded) else size
        paints.pText.textSize = s
        val t = s * 0.62f
        val g = s * 0.50f
        // Starts far enough left of right to hold the line measured at the shrunk size, so the
        // line stays right-aligned after shrinking.
        var x = right - (t * 2 + paints.pText.measureText(hi) + paints.pText.measureText(lo) + s * 0.95f)
        val top = baseline - s * 0.70f
        fun triangle(up: Boolean, color: Int) {
            paints.pFill.color = color
            val p = Path()
            if (up) { p.moveTo(x, baseline); p.lineTo(x + t, baseline); p.lineTo(x + t / 2f, top) }
            else { p.moveTo(x, top); p.lineTo(x + t, top); p.lineTo(x + t / 2f, baseline) }
            p.close()
            c.drawPath(p, paints.pFill)
            // The local function moves the shared x past the triangle plus a small gap, so the
            // value text drawn next starts after it.
            x += t + s * 0.15f
        }
        triangle(true, paints.textColor)
        paints.pText.color = paints.textColor
        c.drawText(hi, x, baseline, paints.pText)
        x += paints.pText.measureText(hi) + g
        triangle(false, paints.labelColor)
        paints.pText.color = paints.labelColor
        c.drawText(lo, x, baseline, paints.pText)
    }

    /**
     * The hour-by-hour rain strip: 12 equal slots across, each non-dry hour a bar whose height is its rain
     * probability (at least a quarter of the strip height). Dry hours draw nothing; a faint baseline at
     * [bottom] shows the spacing.
     */
    private fun drawStrip(c: Canvas, bars: List<ForecastBar>, left: Float, top: Float, right: Float, bottom: Float) {
        val pal = paints.pal
        val slot = (right - left) / 12
        val bw = slot * 0.72f
        // The floor keeps bars drawable when the label row leaves almost no height above it.
        val maxBarH = (bottom - top).coerceAtLeast(4f)
        val baseY = bottom
        paints.pFill.color = paints.trackColor
        c.drawRoundRect(RectF(left, baseY - 2f, right, baseY), 1f, 1f, paints.pFill)
        paints.pFill.color = pal.rain
        // Only the first 12 bars are drawn. The index, not a running count, picks the slot, so a
        // skipped dry hour leaves its slot empty.
        bars.take(12).forEachIndexed { i, b ->
            if (b.level == RainLevel.DRY) return@forEachIndexed   // a dry hour draws nothing — the baseline shows the spacing
            val x = left + i * slot + (slot - bw) / 2f
            // Probability is read as a percentage of maxBarH, with a floor of a quarter so low
            // chances stay visible. With maxBarH 40, 10% gives 4, raised to 10; 80% gives 32.
            val bh = (maxBarH * b.probability / 100f).coerceAtLeast(maxBarH * 0.25f)
            c.drawRoundRect(RectF(x, baseY - bh, x + bw, baseY), bw / 3f, bw / 3f, paints.pFill)
        }
    }

    /** Draws a condition's representative glyph with its top-left at ([x], [y]) and a box side of [s]. */
    private fun drawGlyph(c: Canvas, cond: WeatherCondition, isDay: Boolean, x: Float, y: Float, s: Float) {
        val white = paints.cloudColor
        val sun = paints.sunColor
        val blue = paints.accentColor
        when (cond) {
            WeatherCondition.CLEAR -> drawSunOrMoon(isDay, paints, c, x + s / 2f, y + s / 2f, s * 0.45f)
            WeatherCondition.PARTLY_CLOUDY -> {
                drawSunOrMoon(isDay, paints, c, x + s * 0.35f, y + s * 0.35f, s * 0.30f)
                // Pushed down so the sun shows above the cloud's top-left.
                drawCloud(paints, c, x, s, y, 0.08f, white)
            }
            WeatherCondition.CLOUDY -> drawCloud(paints, c, x, s, y, 0f, white)
            WeatherCondition.FOG -> {
                paints.pLine.color = white; paints.pLine.strokeWidth = s * 0.08f
                for (i in 0..3) {
                    val yy = y + s * (0.25f + i * 0.17f)
                    val inset = if (i % 2 == 0) 0.10f else 0.20f
                    c.drawLine(x + s * inset, yy, x + s * (1f - inset), yy, paints.pLine)
                }
            }
            WeatherCondition.DRIZZLE -> {
                // A negative shift raises the cloud to free space below for drops or flakes.
                drawCloud(paints, c, x, s, y, -0.15f, white)
                drawDrops(paints, s, x, y, c, blue, slanted = false, length = 0.10f)
            }
            WeatherCondition.RAIN -> {
                drawCloud(paints, c, x, s, y, -0.15f, white)
                drawDrops(paints, s, x, y, c, blue, slanted = true, length = 0.24f)
            }
            WeatherCondition.SNOW -> {
                drawCloud(paints, c, x, s, y, -0.15f, white)
                paints.pFill.color = paints.moonColor
                // Three flakes whose height alternates for a scattered look.
                for (i in 0..2) c.drawCircle(x + s * (0.32f + i * 0.20f), y + s * (0.80f + (i % 2) * 0.06f), s * 0.05f, paints.pFill)
            }
            WeatherCondition.STORM -> {
                drawCloud(paints, c, x, s, y, -0.15f, paints.stormCloudColor)
                val p = Path().apply {
                    moveTo(x + s * 0.55f, y + s * 0.58f); lineTo(x + s * 0.38f, y + s * 0.82f)
                    lineTo(x + s * 0.52f, y + s * 0.82f); lineTo(x + s * 0.44f, y + s * 1.00f)
                    lineTo(x + s * 0.68f, y + s * 0.72f); lineTo(x + s * 0.54f, y + s * 0.72f); close()
                }
                paints.pFill.color = sun; c.drawPath(p, paints.pFill)
            }
        }
    }

    /** A sun (rays + disc) in day, a crescent moon at night. */
    private fun drawSunOrMoon(isDay: Boolean, paints: DashColumnPaints, c: Canvas, cx: Float, cy: Float, r: Float) {
        if (isDay) {
            paints.pFill.color = paints.sunColor
            c.drawCircle(cx, cy, r * 0.62f, paints.pFill)
            paints.pLine.color = paints.sunColor
            paints.pLine.strokeWidth = r * 0.16f
            for (i in 0 until 8) {
                // Eight rays spaced 45° apart, running from 0.8 r out to r.
                val a = i * Math.PI / 4
                val cosA = cos(a).toFloat(); val sinA = kotlin.math.sin(a).toFloat()
                c.drawLine(cx + cosA * r * 0.8f, cy + sinA * r * 0.8f, cx + cosA * r, cy + sinA * r, paints.pLine)
            }
        } else {
            val crescent = Path().apply {
                addCircle(cx, cy, r * 0.80f, Path.Direction.CW)
                // Cutting an offset circle out of the disc leaves the crescent.
                op(Path().apply { addCircle(cx + r * 0.45f, cy - r * 0.30f, r * 0.70f, Path.Direction.CW) }, Path.Op.DIFFERENCE)
            }
            paints.pFill.color = paints.moonColor; c.drawPath(crescent, paints.pFill)
        }
    }

    /** A puffy cloud in [color], shifted vertically by [shift] box sides. */
    private fun drawCloud(paints: DashColumnPaints, c: Canvas, x: Float, s: Float, y: Float, shift: Float, color: Int) {
        paints.pFill.color = color
        c.drawCircle(x + s * 0.35f, y + s * (0.55f + shift), s * 0.19f, paints.pFill)
        c.drawCircle(x + s * 0.56f, y + s * (0.45f + shift), s * 0.24f, paints.pFill)
        c.drawCircle(x + s * 0.76f, y + s * (0.60f + shift), s * 0.16f, paints.pFill)
        c.drawRoundRect(RectF(x + s * 0.14f, y + s * (0.56f + shift), x + s * 0.92f, y + s * (0.76f + shift)), s * 0.10f, s * 0.10f, paints.pFill)
    }

    /**
     * Three strokes under the cloud. slanted leans them left for rain, and length is a fraction of
     * the box side.
     */
    private fun drawDrops(paints: DashColumnPaints, s: Float, x: Float, y: Float, c: Canvas, color: Int, slanted: Boolean, length: Float) {
        paints.pLine.color = color; paints.pLine.strokeWidth = s * 0.07f
        for (i in 0..2) {
            val dx = x + s * (0.32f + i * 0.20f); val dy = y + s * 0.70f
            c.drawLine(dx, dy, if (slanted) dx - s * 0.08f else dx, dy + s * length, paints.pLine)
        }
    }

    companion object {
        private const val NOW = "agora"
    }
}
