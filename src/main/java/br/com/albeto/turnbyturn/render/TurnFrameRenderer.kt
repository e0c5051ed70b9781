package br.com.albeto.turnbyturn.render

import br.com.albeto.turnbyturn.route.ManeuverType

/**
 * Draws a turn card into an I420 frame, border-free, in two layouts:
 *   - no maneuver type: no arrow column, just centred distance + street;
 *   - known maneuver: a square arrow column on the left and, on the right within
 *     the same margin, the distance and street lines.
 * The dim arrow parts, the lit arrow, the ring number and the texts each get their
 * own layer and colour.
 */
class TurnFrameRenderer(
    val width: Int = 800,
    val height: Int = 386,
    private val palette: TurnPalette = TurnPalette(),
) {
    data class Box(val x: Int, val y: Int, val w: Int, val h: Int)

    companion object {
        const val MAX_STREET_LINES = 3
    }

    /**
     * With the default height of 386 the margin is 27, and the arrow box is x 40, y 27, 332 × 332.
     */
    private val margin = (height * 0.07).toInt()
    /** Square arrow column, vertically centred; in normalized geometry it maps to 0..1. */
    val arrowBox = Box(margin / 2 + margin, margin, height - margin * 2, height - margin * 2)

    fun render(screen: TurnScreen): I420Frame {
        val canvas = YuvCanvas(width, height, palette.background)
        // Without a maneuver type the text box spans the full width minus a margin on both sides.
        if (screen.type != null) {
            // With the defaults, text starts at x 399 and is 388 wide, leaving half a margin on
            // the right.
            drawArrow(canvas, screen); val textLeft = arrowBox.x + arrowBox.w + margin
            drawTexts(canvas, screen,
                Box(textLeft, margin, width - textLeft - margin / 2, height - margin * 2))
        } else drawTexts(canvas, screen,
            Box(margin, margin, width - margin * 2, height - margin * 2), centred = true)
        return canvas.toI420()
    }

    /** Normalized geometry (0..1,0..1) → pixels in the arrow box. */
    private fun toBox(p: Pt) = Pt(arrowBox.x + p.x * arrowBox.w, arrowBox.y + p.y * arrowBox.h)

    private fun drawArrow(canvas: YuvCanvas, screen: TurnScreen) {
        val type = screen.type ?: return
        val arrow = ArrowShapes.arrowFor(type, screen.turnAngleDeg, screen.roundaboutExit)
        // The arrow box is square, so its width scales all arrow sizes.
        val box = arrowBox.w.toDouble()
        // Dim arrow parts: each polyline is stroked and its pieces filled into one layer.
        if (arrow.dim.isNotEmpty()) {
            val dimLayer = canvas.newLayer()
            val dimWidth = (if (arrow.dimClosed) 0.07700000000000001 else 0.11200000000000002) * box
            for (line in arrow.dim)
                for (quad in Shapes.stroke(line.map(::toBox), dimWidth)) dimLayer.fill(listOf(quad))
            canvas.composite(dimLayer, palette.dim)
        }
        val lit = canvas.newLayer()
        // Main path: a stroke trimmed short of its end, pointed by an arrow head whose
        // base steps back along the path.
        if (arrow.path.size >= 2) {
            val line = arrow.path.map(::toBox)
            val stem = 0.25 * box
            // Trimming by 0.15 box ends the stroke before the tip, inside the head whose base sits
            // 0.25 box back, so the stroke stays under the head.
            for (quad in Shapes.stroke(PathTools.trimEnd(line, stem * 0.6), box * 0.14))
                lit.fill(listOf(quad))
            lit.fill(listOf(Shapes.arrowHead(PathTools.pointBefore(line, stem),
                line.last(), stem, box * 0.23)))
        }
        // Solid contours share the lit layer with the stroke.
        for (contours in arrow.solid) lit.fill(contours.map { ring -> ring.map(::toBox) })
        canvas.composite(lit, palette.arrow)
        val exit = screen.roundaboutExit
        arrow.ringCenter?.let { ring ->
            if (exit != null && exit > 0) {
                val centred = toBox(ring); val number = exit.toString()
                // Never below 2. A 332 box gives scale 7 and a 49 px cap height (7 rows).
                val scale = (box * 0.024).toInt().coerceAtLeast(2)
                val width = BitmapFont.widthOf(number, scale); val capHeight = scale * 7
                val text = canvas.newLayer()
                drawString(text, number, (centred.x - width / 2.0).toInt(),
                    (centred.y - capHeight / 2.0).toInt(), scale)
                canvas.composite(text, palette.ringText)
            }
        }
    }

    private fun drawTexts(canvas: YuvCanvas, screen: TurnScreen, box: Box, centred: Boolean = false) {
        val top = box.y
        val dist = BitmapFont.normalize(screen.distanceText)
        // An empty distance takes no height and no gap. Otherwise the scale goes from 13 down to
        // 4.
        val distanceScale = if (dist.isEmpty()) 0 else fitScale(dist, box.w, 13, 4)
        val distanceHeight = distanceScale * 7
        // The gap appears only when both a distance and a street are drawn.
        val streetGap = if (distanceScale > 0 && screen.streetText.isNotBlank()) distanceScale * 3 else 0
        // The street gets the height left below the distance and the gap.
        val street: List<Pair<String, Int>> = if (screen.streetText.isBlank()) emptyList() else wrapStreet(
            screen.streetText, box.w, box.h - distanceHeight - streetGap)
        // Every street line shares one scale, so the first line's height serves for all.
        val streetLineHeight = street.firstOrNull()?.let { lineHeight(it.second) } ?: 0
        // Centres the block vertically. When it is taller than the box it starts at the top
        // instead.
        var y = top + ((box.h - (distanceHeight + streetGap + street.size * streetLineHeight)) / 2).coerceAtLeast(0)
        if (distanceScale > 0) {
            val distanceLayer = canvas.newLayer()
            drawString(distanceLayer, dist, if (centred) box.x + (box.w - BitmapFont.widthOf(dist, distanceScale)) / 2 else box.x, y, distanceScale)
            canvas.composite(distanceLayer, palette.distance); y += distanceHeight + streetGap
        }
        if (street.isNotEmpty()) {
            val streetLayer = canvas.newLayer()
            for ((line, scale) in street) {
                drawString(streetLayer, line, if (centred) box.x + (box.w - BitmapFont.widthOf(line, scale)) / 2 else box.x,
                    y + scale * 3, scale)
                y += streetLineHeight
            }
            canvas.composite(streetLayer, palette.street)
        }
    }

    private fun lineHeight(scale: Int) = scale * 11

    private fun fitScale(text: String, maxWidth: Int, maxScale: Int, minScale: Int): Int {
        var scale = maxScale
        // Stops at minScale even if the text is still too wide.
        while (scale > minScale && BitmapFont.widthOf(text, scale) > maxWidth) scale--
        return scale
    }

    /**
     * Greedy word wrap at scales 6, 5 and 4, taking the first that fits both the width
     * and the line count allowed by the height. Otherwise the words are packed by
     * character count at scale 4 and the last line is clipped with an ellipsis.
     */
    private fun wrapStreet(text: String, maxWidth: Int, maxHeight: Int): List<Pair<String, Int>> {
        val words = BitmapFont.normalize(text).split(' ').filter { it.isNotEmpty() }
        for (nominal in intArrayOf(6, 5, 4)) {
            val fit = wrap(words, maxWidth, nominal)
            // maxLines is at least 1, so one line is allowed even when no height remains.
            if (fit != null && fit.size <= maxLines(maxHeight, nominal)) return fit.map { it to nominal }
        }
        // Fallback: characters per line at the smallest scale (6 px per glyph and scale).
        val limit = maxLines(maxHeight, 4)
        val scale = 4
        // The +1 lets a line use the width of n characters minus one trailing unit. For example,
        // width 400 at scale 4 gives (100 + 1) / 6 = 16 characters.
        val capacity = (maxWidth / scale + 1) / 6
        val clipped = mutableListOf<String>(); var remaining = words
        while (remaining.isNotEmpty() && clipped.size < limit) {
            var line = ""
            var used = 0
            for (word in remaining) {
                val candidate = if (line.isEmpty()) word else "$line $word"
                if (candidate.length > capacity && line.isNotEmpty()) break
                line = candidate; used++
            }
            // A single word longer than the capacity still takes a line of its own, so the loop
            // always advances; the final take(capacity) cuts it.
            if (used == 0) { line = remaining.first(); used = 1 }
            clipped += line; remaining = remaining.drop(used)
        }
        // An ellipsis marks either words that did not fit in the allowed lines or a last line that
        // is over-long.
        if (remaining.isNotEmpty() || clipped.last().length > capacity) {
            // Keeps at least one character before the ellipsis even when the capacity is three or
            // less.
            clipped[clipped.lastIndex] = clipped.last().take((capacity - 3).coerceAtLeast(1)).trimEnd() + "..."
        }
        return clipped.map { it.take(capacity) to scale }
    }

    /** How many lines of this scale fit the given height (at least 1, at most MAX_STREET_LINES). */
    private fun maxLines(maxHeight: Int, scale: Int): Int =
        (maxHeight / lineHeight(scale)).coerceAtMost(MAX_STREET_LINES).coerceAtLeast(1)

    // Greedy fill to the last pixel; null if some word alone is wider than the box.
    private fun wrap(words: List<String>, maxWidth: Int, scale: Int): List<String>? {
        val lines = mutableListOf<String>(); var line = ""
        for (word in words) {
            // Any word that alone is too wide rejects this scale.
            if (BitmapFont.widthOf(word, scale) > maxWidth) return null
            val candidate = if (line.isEmpty()) word else "$line $word"
            if (BitmapFont.widthOf(candidate, scale) <= maxWidth) line = candidate
            else { lines += line; line = word }
        }
        if (line.isNotEmpty()) lines += line
        return lines
    }

    private fun drawString(layer: CoverageLayer, text: String, x: Int, capTop: Int, scale: Int) {
        var left = x
        for (ch in BitmapFont.normalize(text)) {
            BitmapFont.forEachPixel(ch) { col, row -> layer.rect(left + col * scale, capTop + row * scale, scale, scale) }
            left += scale * 6
        }
    }
}
