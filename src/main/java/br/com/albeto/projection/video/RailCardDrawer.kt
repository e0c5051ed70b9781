/*
 * Renders a rail card into a bitmap. draw clears the bitmap, fills the panel width and the strip
 * corners, then gets metrics and per-block rectangles from RailCard and walks them in order,
 * drawing any separator before handing each block to drawBlock. drawBlock picks, by block style,
 * the icon-row, text-run, status-panel and glyph helpers, and all of them paint through one shared
 * DashColumnPaints instance. Each helper changes colour, size, stroke, alignment or horizontal
 * scale on those shared paints, so each one sets what it needs before drawing, and draw resets the
 * text scale at the end.
 */
package br.com.albeto.projection.video

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import br.com.albeto.projection.profile.DashColumnStyle
import br.com.albeto.projection.profile.DashLayout
import br.com.albeto.projection.profile.PhoneNetwork
import br.com.albeto.projection.profile.PxRect
import br.com.albeto.projection.profile.RailBlockContent
import br.com.albeto.projection.profile.RailBlockRect
import br.com.albeto.projection.profile.RailBlockStyle
import br.com.albeto.projection.profile.RailCard
import br.com.albeto.projection.profile.RailIcon
import br.com.albeto.projection.profile.RailMetrics
import br.com.albeto.projection.profile.RailStatus
import kotlin.math.max
import kotlin.math.min

/**
 * Draws a HUD rail card from its laid-out blocks into a slice bitmap. The geometry (which
 * block sits where, its y-extent, where each separator lands) comes from [RailCard]; this
 * class only *paints* what that layout says. The glyphs are drawn with Canvas primitives.
 */
class RailCardDrawer {
    /**
     * One paint set, built once with the INSETS palette and shadows off, serves every helper, so
     * paint state left by one helper carries over to the next unless that helper overwrites it.
     */
    private val paints = DashColumnPaints().apply {
        pal = DashColumnStyle.palette(DashLayout.INSETS, true)
        setShadows(false, 0f)
    }

    /**
     * Paint the rail into [bmp]: the panel fills the first [w] pixels, and the area between
     * [w] and the bitmap's right edge gets rounded corners of [cornerRadius].
     */
    fun draw(bmp: Bitmap, w: Int, cornerRadius: Int, contents: List<RailBlockContent>) {
        // Clearing to transparent matters because the strip to the right of w is only partly
        // painted, and pixels from an earlier use of the bitmap would otherwise stay visible
        // there.
        bmp.eraseColor(0)
        val cv = Canvas(bmp)
        val h = bmp.height
        paints.pFill.color = RailCard.BACKGROUND_ARGB
        cv.drawRect(0f, 0f, w.toFloat(), h.toFloat(), paints.pFill)
        drawCorners(cv, w.toFloat(), h.toFloat(), bmp.width.toFloat(), cornerRadius.toFloat())

        // Metrics depend only on the panel width, so text sizes, icon size and padding scale with
        // w.
        val m = RailCard.metrics(w)
        // Each block's extent comes from the layout.
        val placed = RailCard.layout(w, h, contents.map { it.style })
        // placed[i] is matched with contents[i] by index, since the layout was computed from the
        // contents' styles in the same order.
        for (i in placed.indices) {
            val p = placed[i]
            // The separator goes at the top edge of this block's slice and is drawn before the
            // block, so the block's content paints over it where they overlap.
            if (p.separatorAbove) separator(cv, m, p.slice.top.toFloat())
            drawBlock(cv, m, p, contents[i])
        }
        // restore the shared paint back to unscaled for the next slice/use
        paints.pText.textScaleX = 1f
    }

    private fun drawCorners(cv: Canvas, w: Float, h: Float, right: Float, r: Float) {
        // With no radius, or no strip to the right of the panel, there is nothing to round.
        if (r <= 0f || right <= w) return
        // The oval spans right±r and 0..2r, so its centre is (right, r); sweeping −90° from 270°
        // traces its upper-left quarter from (right, 0) to (right − r, r), and the fill lies
        // between the top edge and that arc.
        val pathTop = Path().apply {
            moveTo(w, 0f)
            lineTo(right, 0f)
            arcTo(RectF(right - r, 0f, right + r, 2 * r), 270f, -90f)
            lineTo(w, r)
            close()
        }
        val pathBottom = Path().apply {
            moveTo(w, h)
            lineTo(right, h)
            // Mirror of the top shape: the oval is centred at (right, h − r), and the 90° sweep
            // from 90° runs from (right, h) to (right − r, h − r).
            arcTo(RectF(right - r, h - 2 * r, right + r, h), 90f, 90f)
            lineTo(w, h - r)
            close()
        }
        paints.pFill.color = RailCard.BACKGROUND_ARGB
        cv.drawPath(pathTop, paints.pFill)
        cv.drawPath(pathBottom, paints.pFill)
    }

    /** A hairline across the padded width, drawn at the layout-derived boundary between two blocks. */
    private fun separator(cv: Canvas, m: RailMetrics, y: Float) {
        paints.pLine.color = paints.trackColor
        paints.pLine.strokeWidth = HAIRLINE
        cv.drawLine(m.padLeft.toFloat(), y, (m.width - m.padRight).toFloat(), y, paints.pLine)
    }

    /** A block's content, placed inside its laid-out content box. */
    private fun drawBlock(cv: Canvas, m: RailMetrics, p: RailBlockRect, c: RailBlockContent) {
        val box = p.content
        // Every block is centred on the horizontal middle of its content box, and maxW caps each
        // text run at the box width.
        val cxd = (box.left + box.right) / 2f
        val maxW = box.width.toFloat()
        val top = box.top.toFloat()
        val textColor = paints.textColor
        when (c.style) {
            // A STATUS block with a null status draws nothing.
            RailBlockStyle.STATUS -> c.status?.let { drawStatus(cv, m, box, it) }
            RailBlockStyle.VALUE -> {
                // The value baseline sits icon + gap + valueCap below the box top; for example,
                // top 10, icon 24, gap 6 and valueCap 20 put it at 60, so the value's caps start
                // one gap under the icon row.
                drawIconRow(cv, m, c, cxd, top, maxW)
                // value · unit centred below the icon row; the unit reads grey
                drawRun(
                    cv,
                    listOf(Part(c.main, m.valueSize.toFloat(), textColor), Part(c.unit, m.unitSize.toFloat(), paints.labelColor)),
                    cxd, top + m.icon + m.gap + m.valueCap, maxW, m.valueSize * UNIT_GAP,
                )
            }
            RailBlockStyle.LINES -> {
                drawIconRow(cv, m, c, cxd, top, maxW)
                // LINES uses the smaller line size: main sits one lineCap below the icon row plus
                // gap, and the unit sits one lineStep under it in grey.
                val mainY = m.icon + top + m.gap + m.lineCap
                drawRun(cv, listOf(Part(c.main, m.lineSize.toFloat(), textColor)), cxd, mainY, maxW, 0f)
                drawRun(cv, listOf(Part(c.unit, m.lineSize.toFloat(), paints.labelColor)), cxd, mainY + m.lineStep, maxW, 0f)
            }
            RailBlockStyle.PAIR -> {
                // each accent letter sits before its number, separated by the letter gap
                val inset = m.valueSize * LETTER_GAP
                val firstY = top + m.valueCap
                drawRun(
                    cv,
                    listOf(Part(c.firstLetter, m.unitSize.toFloat(), paints.accentColor), Part(c.main, m.valueSize.toFloat(), textColor)),
                    cxd, firstY, maxW, inset,
                )
                // The second row's baseline is pairGap + valueCap below the first, so the two
                // rows' caps are pairGap apart.
                drawRun(
                    cv,
                    listOf(Part(c.secondLetter, m.unitSize.toFloat(), paints.accentColor), Part(c.unit, m.valueSize.toFloat(), textColor)),
                    cxd, firstY + m.pairGap + m.valueCap, maxW, inset,
                )
            }
        }
    }

    /**
     * One styled piece of a text run, with its own size and colour.
     */
    private class Part(val text: String, val size: Float, val color: Int)

    /** Run of styled text centred on ([cx], baseline). First squeezes horizontally down to
     *  [MIN_SCALE_X]; if it still doesn't fit [maxW], font size and gap shrink together. */
    private fun drawRun(cv: Canvas, all: List<Part>, cx: Float, baseline: Float, maxW: Float, gap: Float) {
        /**
         * Empty texts are dropped so they neither add width nor add a gap; if all of them are
         * empty, nothing is drawn.
         */
        val parts = all.filter { it.text.isNotEmpty() }
        if (parts.isEmpty()) return
        val p = paints.pText
        p.textAlign = Paint.Align.LEFT
        p.textScaleX = 1f
        // shrunk size, but never below 14 px (or the part's own size if smaller)
        fun size(part: Part, s: Float): Float = max(part.size * s, min(part.size, 14f))
        fun width(s: Float): Float {
            // The gap appears between parts only, n − 1 times, and shrinks with s like the font
            // sizes.
            var total = gap * s * (parts.size - 1)
            for (part in parts) {
                p.textSize = size(part, s)
                total += p.measureText(part.text)
            }
            return total
        }
        var s = 1f
        var total = width(s)
        /**
         * For example, maxW 100 and total 125 ask for a scaleX of 0.8, which is raised to 0.86; if
         * the remeasured run is 107.5, s becomes 100 / 107.5 ≈ 0.93 and the run is measured once
         * more.
         */
        if (total > maxW && total > 0f) {
            p.textScaleX = (maxW / total).coerceAtLeast(MIN_SCALE_X)
            total = width(s)
            if (total > maxW) { s = maxW / total; total = width(s) }
        }
        /**
         * The start x comes from the final measured total, so the run is centred on cx.
         */
        var x = cx - total / 2f
        for (part in parts) {
            // width() leaves textSize at the last part's size, so each part resets its own size
            // here before it is measured.
            p.textSize = size(part, s)
            p.color = part.color
            cv.drawText(part.text, x, baseline, p)
            // The advance uses the same measure plus scaled gap as width(), which keeps the drawn
            // run equal to the total it was centred with.
            x += p.measureText(part.text) + gap * s
        }
        /**
         * The squeeze is undone so later text on the shared paint starts unscaled.
         */
        p.textScaleX = 1f
    }

    /** The block's icon, with its optional caption beside it, centred on [cx]. */
    private fun drawIconRow(cv: Canvas, m: RailMetrics, c: RailBlockContent, cx: Float, top: Float, maxW: Float) {
        val icon = m.icon.toFloat()
        val accent = paints.accentColor
        // Without a caption, the icon alone is centred on cx.
        if (c.caption.isEmpty()) {
            drawIcon(cv, c.icon, cx - icon / 2f, top, icon, accent)
            return
        }
        paints.pText.textScaleX = 1f
        paints.pText.textSize = m.small.toFloat()
        val iconGap = 0.2f * icon
        // The caption may use only the width left after the icon and its 0.2-icon gap; for
        // example, icon 30 and maxW 120 cap it at 120 − 30 − 6 = 84.
        val captionW = min(paints.pText.measureText(c.caption), maxW - icon - iconGap)
        // Icon, gap and caption are centred together as one group.
        val left = cx - (icon + iconGap + captionW) / 2f
        drawIcon(cv, c.icon, left, top, icon, accent)
        paints.pText.textAlign = Paint.Align.LEFT
        // The caption's baseline is 0.36 small-size units below the icon's vertical middle, and it
        // is drawn in the grey label colour within captionW.
        paints.fitText(
            cv, c.caption, left + icon + iconGap, top + icon * 0.5f + m.small * 0.36f, m.small.toFloat(), captionW,
            paints.labelColor,
        )
    }

    /**
     * A status block: a rounded panel with a header row (network on the left, battery text and
     * icon on the right) and the hours:minutes clock below it.
     */
    private fun drawStatus(cv: Canvas, m: RailMetrics, box: PxRect, s: RailStatus) {
        val cardW = m.width.toFloat()
        // The panel corner radius is 9% of the card width, and the panel is inset PANEL_SIDE px
        // from both card edges.
        val corner = 0.09f * cardW
        paints.pFill.color = RailCard.PANEL_ARGB
        cv.drawRoundRect(
            RectF(PANEL_SIDE, box.top.toFloat(), cardW - PANEL_SIDE, box.bottom.toFloat()), corner, corner, paints.pFill,
        )
        val rowTop = box.top + m.panelPad
        val small = m.small.toFloat()
        // The network and battery glyphs are small units high and centred in the header row; the
        // header text baseline sits slightly lower, at 0.72 small.
        val iconTop = rowTop + (m.headerRow - small) / 2f
        val headerBL = rowTop + (m.headerRow + small * 0.72f) / 2f
        val netW = small * 0.86f
        val battW = small * 1.14f
        val nub = small * 0.12f
        val gapS = small * 0.14f
        // A low battery turns both the battery text and the battery icon amber.
        val batteryColor = if (s.batteryLow) RailCard.AMBER_ARGB else paints.textColor
        paints.pText.textSize = small
        paints.pText.textScaleX = 1f

        var label = s.networkLabel
        // room() is the header width left for the two texts after the glyphs, the nub, the gaps
        // and ROW_MIN_GAP, so room / textsWidth is the horizontal scale the texts need.
        fun textsWidth(): Float =
            paints.pText.measureText(s.batteryText) + (if (label.isEmpty()) 0f else paints.pText.measureText(label))
        fun room(): Float =
            box.width - netW - (if (label.isEmpty()) 0f else gapS) - battW - nub - gapS - ROW_MIN_GAP
        // drop the network label when the header would have to squeeze below the minimum scale
        if (label.isNotEmpty() && room() / textsWidth() < MIN_HEADER_SCALE_X) label = ""
        // The scale never goes above 1, so text that already fits is not stretched.
        paints.pText.textScaleX = (room() / textsWidth()).coerceIn(MIN_HEADER_SCALE_X, 1f)

        drawNetwork(cv, s.network, box.left.toFloat(), iconTop, netW, small)
        paints.pText.textAlign = Paint.Align.LEFT
        if (label.isNotEmpty()) {
            paints.pText.color = paints.labelColor
            cv.drawText(label, box.left + netW + gapS, headerBL, paints.pText)
        }
        paints.pText.textAlign = Paint.Align.RIGHT
        paints.pText.color = batteryColor
        // The battery text is right-aligned to the box edge under the header scale.
        cv.drawText(s.batteryText, box.right.toFloat(), headerBL, paints.pText)
        // The text is measured while the header scale is still set, so the nub ends up exactly
        // gapS left of the text's drawn start.
        val battRight = box.right - paints.pText.measureText(s.batteryText) - gapS - nub
        // The scale is reset before the icon and the clock so they draw unsqueezed.
        paints.pText.textScaleX = 1f
        // The battery body is 0.64 small high and starts 0.18 small below iconTop.
        drawBattery(cv, s, battRight - battW, iconTop + 0.18f * small, battW, small * 0.64f, nub, batteryColor)

        // The clock shows hours, a grey colon and accent minutes with no gaps between them, and
        // shrinks like any other run if it is wider than the box.
        drawRun(
            cv,
            listOf(
                Part(s.hours, m.valueSize.toFloat(), paints.textColor),
                Part(":", m.valueSize.toFloat(), paints.labelColor),
                Part(s.minutes, m.valueSize.toFloat(), paints.accentColor),
            ),
            (box.left + box.right) / 2f, (rowTop + m.headerRow + m.gap + m.valueCap).toFloat(), box.width.toFloat(), 0f,
        )
    }

    /** Wi-Fi arcs, or four signal bars (greyed and struck through when there is no network). */
    private fun drawNetwork(cv: Canvas, net: PhoneNetwork?, x: Float, y: Float, w: Float, h: Float) {
        paints.pArc.strokeWidth = SMALL_STROKE
        if (net == PhoneNetwork.WIFI) {
            paints.pArc.color = paints.textColor
            paints.pFill.color = paints.textColor
            val cx = x + w / 2f
            val base = y + 0.9f * h
            // The two arcs, with radii of 0.4h and 0.74h, sweep from 225° to 315° around a centre
            // at 0.9h, so they open upward above the dot.
            for (ratio in floatArrayOf(0.4f, 0.74f)) {
                val r = ratio * h
                cv.drawArc(RectF(cx - r, base - r, cx + r, r + base), 225f, 90f, false, paints.pArc)
            }
            cv.drawCircle(cx, base - 0.06f * h, 0.1f * h, paints.pFill)
            return
        }
        // Both null and NONE grey the bars, but only NONE adds the amber strike.
        val off = net == null || net == PhoneNetwork.NONE
        paints.pFill.color = if (off) paints.trackColor else paints.textColor
        val barW = w * 0.19f
        for (i in 0 until 4) {
            val fi = i.toFloat()
            // Bars are 0.19w wide and spaced 0.27w apart; bar i's top is at (0.7 − 0.19i)h, so the
            // tops fall from 0.7h to 0.13h while every bottom stays at 0.92h.
            val bx = x + fi * w * 0.27f
            cv.drawRect(bx, y + (0.7f - fi * 0.19f) * h, bx + barW, y + 0.92f * h, paints.pFill)
        }
        if (net == PhoneNetwork.NONE) {
            paints.pArc.color = RailCard.AMBER_ARGB
            // A diagonal from near the top-left to the bottom-right corner crosses out the bars.
            cv.drawLine(x, y + 0.12f * h, x + w, y + h * 0.92f, paints.pArc)
        }
    }

    /** Battery outline with its nub, filled to the level or showing a bolt while charging. */
    private fun drawBattery(cv: Canvas, s: RailStatus, x: Float, y: Float, w: Float, h: Float, nub: Float, color: Int) {
        paints.pArc.color = color
        paints.pArc.strokeWidth = SMALL_STROKE
        paints.pFill.color = color
        val right = x + w
        val bottom = y + h
        val corner = 0.22f * h
        cv.drawRoundRect(RectF(x, y, right, bottom), corner, corner, paints.pArc)
        // The nub starts 0.8 px past the outline and covers the middle 44% of the height.
        val nubX = right + 0.8f
        cv.drawRect(nubX, y + 0.28f * h, nubX + nub, y + 0.72f * h, paints.pFill)
        // While charging, an accent bolt replaces the level fill, and the early return skips that
        // fill.
        if (s.charging) {
            val cx = x + w / 2f
            val bolt = Path()
            val tipDx = w * 0.1f
            // The bolt zig-zags from the upper-right tip down to a left wing at 0.56h, crosses to
            // the lower-left tip at 0.9h, and returns through the right wing at 0.44h.
            bolt.moveTo(cx + tipDx, 0.1f * h + y)
            val wingDx = 0.2f * w
            val lowY = 0.56f * h + y
            bolt.lineTo(cx - wingDx, lowY)
            val neckDx = w * 0.02f
            bolt.lineTo(cx - neckDx, lowY)
            bolt.lineTo(cx - tipDx, 0.9f * h + y)
            val highY = y + h * 0.44f
            bolt.lineTo(wingDx + cx, highY)
            bolt.lineTo(cx + neckDx, highY)
            bolt.close()
            paints.pFill.color = paints.accentColor
            cv.drawPath(bolt, paints.pFill)
            return
        }
        // A negative level draws only the empty outline.
        if (s.batteryLevel >= 0) {
            // The fill is inset 2.08 px from each side of the outline.
            val inner = w - 2 * 2.08f
            // keep a visible sliver even at 0 %
            val fill = (s.batteryLevel.coerceIn(0, 100) * inner / 100f).coerceAtLeast(inner * 0.12f)
            val left = x + 2.08f
            cv.drawRect(left, y + 2.08f, left + fill, bottom - 2.08f, paints.pFill)
        }
    }

    /** One block icon in an [s]-sized square at ([x], [y]). */
    private fun drawIcon(cv: Canvas, icon: RailIcon, x: Float, y: Float, s: Float, tint: Int) {
        paints.pArc.color = tint
        // The stroke is 9% of the icon size but at least 2 px; for example, s = 30 gives 2.7 px.
        paints.pArc.strokeWidth = (0.09f * s).coerceAtLeast(2f)
        paints.pFill.color = tint
        val half = s / 2f
        val cx = x + half
        when (icon) {
            RailIcon.NONE -> Unit
            RailIcon.STOPWATCH -> {
                val cy = y + s * 0.57f
                cv.drawCircle(cx, cy, s * 0.38f, paints.pArc)
                val crown = s * 0.13f
                val topY = y + s * 0.05f
                cv.drawLine(cx - crown, topY, crown + cx, topY, paints.pArc)
                val stem = s * 0.17f
                cv.drawLine(cx, topY, cx, y + stem, paints.pArc)
                cv.drawLine(cx, cy, cx + 0.15f * s, cy - stem, paints.pArc)
            }
            RailIcon.ROUTE -> {
                val path = Path()
                val endY = y + 0.84f * s
                path.moveTo(x + 0.18f * s, endY)
                path.cubicTo(x + 0.95f * s, endY, x + s * 0.05f, y + 0.3f * s, x + s * 0.66f, y + s * 0.24f)
                cv.drawPath(path, paints.pArc)
                cv.drawCircle(x + 0.16f * s, endY, 0.1f * s, paints.pFill)
                cv.drawCircle(x + 0.8f * s, y + s * 0.2f, s * 0.13f, paints.pArc)
            }
            RailIcon.THERMOMETER -> {
                val r = 0.11f * s
                cv.drawRoundRect(RectF(cx - r, y + s * 0.05f, cx + r, y + s * 0.66f), r, r, paints.pArc)
                cv.drawCircle(cx, y + 0.76f * s, 0.19f * s, paints.pFill)
                cv.drawLine(cx, y + 0.34f * s, cx, y + s * 0.7f, paints.pArc)
            }
            RailIcon.SUNSET, RailIcon.SUNRISE -> {
                val horizon = y + s * 0.88f
                cv.drawLine(x + s * 0.04f, horizon, x + s * 0.96f, horizon, paints.pArc)
                val r = 0.27f * s
                cv.drawArc(RectF(cx - r, horizon - r, cx + r, horizon + r), 180f, 180f, false, paints.pArc)
                // the arrow points up for sunrise, down for sunset
                val rising = icon == RailIcon.SUNRISE
                // For a sunrise, the tip is at 0.04s and the tail at 0.4s, and a positive headDy
                // puts the wings 0.13s below the tip; for a sunset, the ends and the wing offset
                // flip.
                val tipY = y + (if (rising) 0.04f else 0.4f) * s
                val tailY = y + s * (if (!rising) 0.04f else 0.4f)
                val headDy = if (rising) s * 0.13f else -s * 0.13f
                cv.drawLine(cx, tailY, cx, tipY, paints.pArc)
                val wing = s * 0.13f
                val wingY = tipY + headDy
                cv.drawLine(cx, tipY, cx - wing, wingY, paints.pArc)
                cv.drawLine(cx, tipY, cx + wing, wingY, paints.pArc)
            }
            RailIcon.COMPASS -> {
                val cy = y + half
                cv.drawCircle(cx, cy, s * 0.44f, paints.pArc)
                val path = Path()
                val needleDx = s * 0.2f
                val needleDy = s * 0.24f
                // The filled needle is a thin diamond, with its long diagonal running from the
                // upper right to the lower left through the waist points.
                path.moveTo(cx + needleDx, cy - needleDy)
                val waist = s * 0.08f
                path.lineTo(cx + waist, cy + waist)
                path.lineTo(cx - needleDx, needleDy + cy)
                path.lineTo(cx - waist, cy - waist)
                path.close()
                cv.drawPath(path, paints.pFill)
            }
            RailIcon.MOUNTAIN -> {
                val path = Path()
                val base = y + s * 0.88f
                path.moveTo(x + s * 0.04f, base)
                path.lineTo(x + s * 0.38f, y + s * 0.2f)
                path.lineTo(x + s * 0.57f, y + 0.56f * s)
                path.lineTo(x + s * 0.7f, y + s * 0.4f)
                path.lineTo(x + s * 0.96f, base)
                path.close()
                // The round join is set on the shared pArc and stays set for later strokes on that
                // paint.
                paints.pArc.strokeJoin = Paint.Join.ROUND
                cv.drawPath(path, paints.pArc)
            }
            RailIcon.GAUGE -> {
                val cy = y + 0.72f * s
                val r = s * 0.44f
                // The gauge is the upper half-circle around a centre at 0.72s, with a needle to
                // the upper right and a hub dot.
                cv.drawArc(RectF(cx - r, cy - r, cx + r, r + cy), 180f, 180f, false, paints.pArc)
                cv.drawLine(cx, cy, cx + 0.22f * s, cy - 0.26f * s, paints.pArc)
                cv.drawCircle(cx, cy, s * 0.08f, paints.pFill)
            }
            RailIcon.DROP -> {
                val path = Path()
                val tipY = y + 0.06f * s
                path.moveTo(cx, tipY)
                val wide = 0.42f * s
                val midY = y + 0.5f * s
                val narrow = 0.32f * s
                val bottom = y + 0.93f * s
                // Two cubic curves bulge 0.42s out at mid-height and meet at the bottom point,
                // forming a drop that hangs from the tip.
                path.cubicTo(cx + wide, midY, cx + narrow, bottom, cx, bottom)
                path.cubicTo(cx - narrow, bottom, cx - wide, midY, cx, tipY)
                path.close()
                paints.pArc.strokeJoin = Paint.Join.ROUND
                cv.drawPath(path, paints.pArc)
            }
        }
    }

    /**
     * HAIRLINE, PANEL_SIDE, ROW_MIN_GAP and SMALL_STROKE are pixel amounts; LETTER_GAP and
     * UNIT_GAP are fractions of the value size; and the two SCALE_X values are the lowest allowed
     * horizontal squeeze.
     */
    private companion object {
        const val HAIRLINE = 1.5f
        const val LETTER_GAP = 0.16f
        const val MIN_HEADER_SCALE_X = 0.72f
        const val MIN_SCALE_X = 0.86f
        const val PANEL_SIDE = 2f
        const val ROW_MIN_GAP = 4f
        const val SMALL_STROKE = 1.6f
        const val UNIT_GAP = 0.08f
    }
}
