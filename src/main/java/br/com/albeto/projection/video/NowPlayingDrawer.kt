package br.com.albeto.projection.video

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF

import br.com.albeto.media.EqualizerBars
import br.com.albeto.media.NowPlaying
import br.com.albeto.media.NowPlayingRule
import br.com.albeto.media.NowPlayingVisibility
import br.com.albeto.projection.profile.MusicCardText
import br.com.albeto.projection.profile.MusicLines

/**
 * Draws the now-playing layer — title, artist, and the equalizer bars — onto
 * the dash canvas. The data (title, artist, playing flag) arrives as a plain
 * [NowPlaying] snapshot, the per-bar levels come from [EqualizerBars.level] and
 * the layout from the shared [MusicCardText.lines] geometry.
 *
 * The bar RectF and the Paints are reused across frames.
 */
class NowPlayingDrawer(private val paints: DashColumnPaints) {

    private val bar = RectF()

    fun draw(c: Canvas, np: NowPlaying, now: Long, w: Float, h: Float) {
        // Paused comes from NowPlayingRule over the snapshot and the current time, not from
        // np.playing alone, so the title can dim while the flag still reads true.
        val paused = NowPlayingRule.visibility(np, now) == NowPlayingVisibility.PAUSED
        val lines: MusicLines = MusicCardText.lines(w, h)
        // The inset is 8% of the width on each side; at w = 1000 the text starts at x = 80 and
        // gets 840 px before ellipsizing.
        val inset = w * 0.08f
        val textW = w - inset * 2f

        // Title then artist, left-aligned from the inset. Paused dims the title
        // to the label gray, matching the bars, so the whole block quiets together.
        paints.pText.textAlign = Paint.Align.LEFT
        paints.pText.textSize = lines.title
        paints.pText.color = if (paused) paints.labelColor else paints.textColor
        c.drawText(paints.ellipsized(np.title, textW), inset, lines.titleBaseline, paints.pText)
        // An empty artist leaves the second line blank instead of drawing an empty string.
        if (np.artist.isNotEmpty()) {
            paints.pText.textSize = lines.second
            paints.pText.color = paints.labelColor
            c.drawText(paints.ellipsized(np.artist, textW), inset, lines.secondBaseline, paints.pText)
        }

        // The bars take the accent color only when the snapshot is playing and the rule does not
        // report it paused.
        drawBars(c, now, !paused && np.playing, inset, textW, lines.barsTop, lines.barsBottom)
    }

    /**
     * The equalizer in the band between [top] and [bottom], bars standing on
     * [bottom]. [playing] picks the color: the accent color while playing, the
     * label gray otherwise; it is also passed on to [EqualizerBars.level].
     */
    private fun drawBars(
        c: Canvas, now: Long, playing: Boolean, left: Float, width: Float, top: Float, bottom: Float,
    ) {
        val count = 14
        val pitch = width / count
        val barWidth = pitch * BAR_WIDTH
        val maxHeight = bottom - top
        // A band with no width or no height (a very narrow canvas, or top at or below bottom)
        // draws no bars.
        if (barWidth <= 0f || maxHeight <= 0f) return
        // The lowest bar is one bar width tall, clamped to the band height;
        // each level blends from that floor up to the full band.
        val minHeight = minOf(barWidth, maxHeight)
        paints.pFill.color = if (playing) paints.accentColor else paints.labelColor
        for (i in 0 until count) {
            // Each bar is centred in its slot: a width of 280 gives pitch 20, bar width 10 and a 5
            // px margin on each side.
            val x = left + i * pitch + (pitch - barWidth) / 2f
            val level = EqualizerBars.level(i, count, now, playing)
            // Level 0 gives the floor height and level 1 fills the band.
            val barH = minHeight + (maxHeight - minHeight) * level
            bar.set(x, bottom - barH, x + barWidth, bottom)
            // A corner radius of half the bar width rounds both ends fully.
            val radius = barWidth / 2f
            c.drawRoundRect(bar, radius, radius, paints.pFill)
        }
    }

    private companion object {
        // Bar width as a fraction of each bar's slot in the band.
        const val BAR_WIDTH = 0.5f
    }
}
