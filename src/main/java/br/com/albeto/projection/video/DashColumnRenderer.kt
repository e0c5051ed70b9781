package br.com.albeto.projection.video

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.RectF

import br.com.albeto.lean.CornerShadows
import br.com.albeto.media.NowPlaying
import br.com.albeto.projection.profile.DashBlocks
import br.com.albeto.projection.profile.DashCard
import br.com.albeto.projection.profile.DashColumnLayout
import br.com.albeto.projection.profile.DashColumnStyle
import br.com.albeto.projection.profile.DashLayout
import br.com.albeto.projection.profile.PxRect
import br.com.albeto.weather.WeatherDisplay

import kotlin.math.min

/**
 * Android raster renderer for the dashboard's column and cards overlays. Draw only:
 * the geometry comes from DashColumnLayout (column) or a DashColumnPlan (cards).
 */
class DashColumnRenderer {
    private val paints = DashColumnPaints()
    private val leanDrawer = LeanDrawer(paints)
    private val weatherDrawer = WeatherDrawer(paints)
    private val musicDrawer = NowPlayingDrawer(paints)

    /**
     * Full-bitmap column draw: derives the layout from the bitmap size and the
     * blocks present, erases the bitmap (or clears it and paints every floating
     * panel), then draws the lean section with its caption, the weather section
     * and the music band. On a floating layout with corner arcs the lean section
     * reaches down to the caption's bottom and the caption label is skipped.
     */
    fun drawColumn(
        bmp: Bitmap,
        reading: Pair<Float, Float>?,
        corners: CornerShadows,
        wx: WeatherDisplay?,
        np: NowPlaying?,
        now: Long,
    ) {
        val style: DashLayout = DashOverlay.layoutThisSession
        val night = DashOverlay.nightMap
        paints.pal = DashColumnStyle.palette(style, night)
        val c = Canvas(bmp)
        // Card surfaces and the background are painted with shadows off; text shadows come on only
        // after them, below.
        paints.setShadows(false, bmp.width.toFloat())
        val plan = DashColumnLayout.of(
            style, bmp.width, bmp.height, blocksOf(wx, np), night,
        )
        val m = plan.card.width.toFloat()
        if (!plan.floating) bmp.eraseColor(paints.pal.background)
        else {
            bmp.eraseColor(Color.TRANSPARENT)
            for (p in plan.panels) {
                val r = RectF(p.left.toFloat(), p.top.toFloat(), p.right.toFloat(), p.bottom.toFloat())
                paints.card(c, r, bmp.width)
            }
        }
        // Content shadows need both a shadowed style and a visible halo colour.
        if (DashColumnStyle.shadowed(style) && paints.pal.halo != Color.TRANSPARENT) {
            paints.setShadows(true, m)
        }
        // From here on x is card-local, so content is drawn at 0..m, while y stays in bitmap
        // coordinates.
        c.save(); c.translate(plan.card.left.toFloat(), 0f)

        // Lean: corner arcs on a floating layout extend the section over the
        // caption panel, whose label is then left out.
        val cornersOverCaption = plan.floating && (corners.leftDeg > 0 || corners.rightDeg > 0)
        // When the caption label is skipped, the lean section reaches down to the caption's
        // bottom; otherwise it stops at its own bottom.
        val captionBottom = if (cornersOverCaption) plan.caption?.bottom else null
        val peakBottom = captionBottom ?: plan.lean.bottom
        leanDrawer.draw(c, reading, m, plan.lean.top.toFloat(), plan.lean.bottom.toFloat(), corners, peakBottom.toFloat())
        plan.caption?.let { slot ->
            val labelSlot = if (!cornersOverCaption) slot else null
            if (labelSlot != null) {
                paints.pText.textAlign = Paint.Align.CENTER
                // The label size is capped by both caption height and card width. For example,
                // height 40 and m 300 give min(28.8, 36) = 28.8, a baseline about 10.4 below the
                // centre, and at most 270 px of text width.
                val baseCap = min(labelSlot.height * 0.72f, m * 0.12f)
                paints.fitText(c, LABEL, m / 2f, (labelSlot.top + labelSlot.bottom) / 2f + baseCap * 0.36f, baseCap, m * 0.9f, paints.labelColor)
            }
        }
        // Weather: temperature slot, rain line and strip.
        plan.temperature?.let { slot ->
            wx?.let {
                paints.divider(c, m, slot.top.toFloat())
                weatherDrawer.draw(c, it, m, slot, plan.rainLine, plan.strip)
            }
        }
        c.restore()
        // Music band, outside the card translation.
        plan.music?.let { slot -> np?.let { drawColumnMusic(c, plan, slot, bmp.width, it, now) } }
    }

    /** Draws the music band at its slot; the full-width divider above it only
        when the layout has no floating cards. */
    private fun drawColumnMusic(c: Canvas, plan: DashColumnLayout, slot: PxRect, columnW: Int, np: NowPlaying, now: Long) {
        // This is drawn outside the card translation, so the divider spans the full column width
        // from x 0.
        if (!plan.floating) paints.divider(c, columnW.toFloat(), slot.top.toFloat())
        c.save(); c.translate(slot.left.toFloat(), slot.top.toFloat())
        musicDrawer.draw(c, np, now, slot.width.toFloat(), slot.height.toFloat())
        c.restore()
    }

    /** Redraws only the music band of an already drawn column bitmap. Returns
        false when there is no music or the layout has no music band. */
    fun redrawColumnMusic(bmp: Bitmap, wx: WeatherDisplay?, np: NowPlaying?, now: Long): Boolean {
        if (np == null) return false
        val style: DashLayout = DashOverlay.layoutThisSession
        val night = DashOverlay.nightMap
        paints.pal = DashColumnStyle.palette(style, night)
        // Same layout inputs as drawColumn, so the band lands on the same rect.
        val plan = DashColumnLayout.of(
            style, bmp.width, bmp.height, blocksOf(wx, np), night,
        )
        val slot = plan.music ?: return false
        // The clip confines the SRC and CLEAR fills below to the band, so the rest of the already
        // drawn column keeps its pixels.
        val c = Canvas(bmp).apply { clipRect(slot.left, slot.top, slot.right, slot.bottom) }
        // Opaque layouts overwrite the band with the background; floating ones
        // clear it and repaint the card.
        paints.setShadows(false, bmp.width.toFloat())
        // SRC replaces the band's pixels, alpha included, instead of blending over the previous
        // frame's music.
        if (!plan.floating) c.drawColor(paints.pal.background, PorterDuff.Mode.SRC)
        else {
            c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
            paints.card(c, RectF(slot.left.toFloat(), slot.top.toFloat(), slot.right.toFloat(), slot.bottom.toFloat()), bmp.width)
        }
        if (DashColumnStyle.shadowed(style) && paints.pal.halo != Color.TRANSPARENT) {
            paints.setShadows(true, plan.card.width.toFloat())
        }
        drawColumnMusic(c, plan, slot, bmp.width, np, now)
        return true
    }

    /** Redraws only the music card of an already drawn cards bitmap: clears the
        card's rect and draws the card again. Returns false when there is no
        music or no music card. */
    fun redrawCardsMusic(bmp: Bitmap, p: DashColumnPlan, columnW: Int, np: NowPlaying?, now: Long): Boolean {
        if (np == null) return false
        // Only the first MUSIC placement is redrawn.
        val pl = p.placements.firstOrNull { it.kind == DashCard.MUSIC } ?: return false
        paints.pal = DashColumnStyle.palette(DashOverlay.layoutThisSession, DashOverlay.nightMap)
        // The clip keeps the CLEAR fill and the repainted card inside this card's rect, so the
        // other cards stay untouched.
        val c = Canvas(bmp).apply { clipRect(pl.srcL, pl.srcT, pl.srcL + pl.dstW, pl.srcT + pl.dstH) }
        c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
        // The kind is MUSIC, so only music content is drawn and the lean, corner and weather
        // inputs go unused.
        drawCard(c, pl, columnW, lean = null, corners = CornerShadows.NONE, wx = null, np, now)
        return true
    }

    /** Clears the bitmap and draws every placed card in plan order. */
    fun drawCards(
        bmp: Bitmap, p: DashColumnPlan, columnW: Int,
        reading: Pair<Float, Float>?, corners: CornerShadows,
        wx: WeatherDisplay?, np: NowPlaying?, now: Long,
    ) {
        paints.pal = DashColumnStyle.palette(DashOverlay.layoutThisSession, DashOverlay.nightMap)
        val c = Canvas(bmp)
        // The whole bitmap is cleared first, so a card missing from this plan leaves nothing
        // behind.
        bmp.eraseColor(Color.TRANSPARENT)
        for (pl in p.placements) drawCard(c, pl, columnW, reading, corners, wx, np, now)
    }

    /** Draws one card: its surface, then its content in card-local
        coordinates, clipped to the card. */
    private fun drawCard(
        c: Canvas, pl: DashColumnPlacement, columnW: Int,
        lean: Pair<Float, Float>?, corners: CornerShadows,
        wx: WeatherDisplay?, np: NowPlaying?, now: Long,
    ) {
        val w = pl.dstW.toFloat(); val h = pl.dstH.toFloat()
        // Shadows are reset for each card, since the previous card leaves them on.
        paints.setShadows(false, w)
        paints.card(c, RectF(pl.srcL.toFloat(), pl.srcT.toFloat(), pl.srcL + w, pl.srcT + h), columnW)
        if (DashColumnStyle.shadowed(DashOverlay.layoutThisSession) && paints.pal.halo != Color.TRANSPARENT) {
            paints.setShadows(true, w)
        }
        c.save(); c.translate(pl.srcL.toFloat(), pl.srcT.toFloat()); c.clipRect(0f, 0f, w, h)
        when (pl.kind) {
            DashCard.LEAN -> leanDrawer.draw(c, lean, w, 0f, h, corners)
            DashCard.WEATHER -> wx?.let { weatherDrawer.drawCompact(c, it, w, h) }
            DashCard.MUSIC -> np?.let { musicDrawer.draw(c, it, now, w, h) }
            null -> Unit                     // no card kind: nothing to draw
        }
        c.restore()
    }

    /**
     * The outlook text and bar flags are only true when weather itself is present.
     */
    private fun blocksOf(wx: WeatherDisplay?, np: NowPlaying?) = DashBlocks(
        wx != null,
        np != null,
        wx != null && (wx.outlook.headline.isNotEmpty() || wx.outlook.detail.isNotEmpty()),
        wx != null && wx.outlook.bars.isNotEmpty(),
    )

    companion object {
        private const val LABEL = "inclinação"
    }
}
