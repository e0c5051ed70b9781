package br.com.albeto.projection.video

import android.graphics.Bitmap
import android.os.SystemClock

import br.com.albeto.lean.CornerShadows
import br.com.albeto.media.DashNowPlaying
import br.com.albeto.media.NowPlaying
import br.com.albeto.projection.weather.DashWeather
import br.com.albeto.weather.WeatherDisplay

import kotlin.math.roundToInt

/**
 * The dash column as a GLES overlay, like [GlRailCard]: [DashColumnRenderer] paints the lean,
 * weather and music cards into one bitmap, which is uploaded as a texture and blended over the
 * frame. Off guidance the whole column is one card; while navigating the cards sit apart, laid
 * out by a [DashColumnPlan] whose atlas rows each land on their own screen rect.
 *
 * The inputs are the live readers ([DashOverlay.reading], [DashOverlay.cornerShadows],
 * [DashWeather.current], [DashNowPlaying.current]) and the map's night palette; the bitmap is
 * repainted only when what they show changes, and a playing track's equalizer alone repaints just
 * the music band, at most every [MUSIC_FRAME_MS]. Every call must run on the GLES thread.
 */
class GlStrip {
    private val renderer = DashColumnRenderer()
    private val gl = GlBitmapQuad()
    private var bitmap: Bitmap? = null
    private var plan: DashColumnPlan? = null
    private var shown: Shown? = null
    private var lastDrawMs = Long.MIN_VALUE

    /** What a painted bitmap showed: a new one that differs needs a repaint. */
    private data class Shown(
        val navigating: Boolean,
        val columnBox: List<Int>,
        val usable: List<Int>,
        val railRight: Int,
        val leanDeg: Int?,
        val corners: CornerShadows,
        val weather: WeatherDisplay?,
        val music: NowPlaying?,
        val night: Boolean,
    )

    private class Inputs(
        val reading: Pair<Float, Float>?,
        val corners: CornerShadows,
        val weather: WeatherDisplay?,
        val music: NowPlaying?,
        val now: Long,
    )

    private fun inputs(): Inputs {
        val now = SystemClock.elapsedRealtime()
        return Inputs(
            DashOverlay.reading(now), DashOverlay.cornerShadows(now),
            DashWeather.current(now), DashNowPlaying.current(now), now,
        )
    }

    /** Whether a draw now would show something else than the last upload. */
    fun needsUpdate(nowMs: Long, navigating: Boolean): Boolean {
        val s = shown ?: return true
        if (s.navigating != navigating) return true
        val i = inputs()
        // The lean is shown in whole degrees, so a change under half a degree draws the same.
        if (s.leanDeg != i.reading?.first?.roundToInt() || s.corners != i.corners) return true
        if (s.weather != i.weather || s.music != i.music || s.night != DashOverlay.nightMap) return true
        return musicAnimating(s.music, nowMs)
    }

    private fun musicAnimating(music: NowPlaying?, nowMs: Long): Boolean =
        music != null && music.playing && nowMs - lastDrawMs >= MUSIC_FRAME_MS

    /**
     * Repaints and re-uploads the column when it changed. [columnBox] and [usable] are
     * LEFT,TOP,WIDTH,HEIGHT in canvas pixels; [railRight] keeps the navigating cards clear of the
     * rail card.
     */
    fun update(columnBox: IntArray, usable: IntArray, navigating: Boolean, nowMs: Long, railRight: Int) {
        if (columnBox[2] <= 0 || columnBox[3] <= 0) return
        val i = inputs()
        val next = Shown(
            navigating, columnBox.toList(), usable.toList(), railRight,
            i.reading?.first?.roundToInt(), i.corners, i.weather, i.music, DashOverlay.nightMap,
        )
        val sameExceptMusicTime = shown == next
        if (sameExceptMusicTime && !musicAnimating(i.music, nowMs)) return
        val p = if (sameExceptMusicTime) plan!! else DashColumnPlan.of(
            columnBox, usable, navigating, i.weather != null, i.music != null, railRight,
        )
        if (p.atlasW <= 0 || p.atlasH <= 0) return
        val old = bitmap
        val bmp = if (old != null && old.width == p.atlasW && old.height == p.atlasH) old else {
            old?.recycle()
            Bitmap.createBitmap(p.atlasW, p.atlasH, Bitmap.Config.ARGB_8888).also { bitmap = it }
        }
        val single = p.placements.singleOrNull().let { it != null && it.kind == null }
        // Only the equalizer moved: the music band is redrawn over the bitmap as it stands.
        val musicOnly = sameExceptMusicTime && bmp === old && if (single) {
            renderer.redrawColumnMusic(bmp, i.weather, i.music, i.now)
        } else {
            renderer.redrawCardsMusic(bmp, p, columnBox[2], i.music, i.now)
        }
        if (!musicOnly) {
            if (single) renderer.drawColumn(bmp, i.reading, i.corners, i.weather, i.music, i.now)
            else renderer.drawCards(bmp, p, columnBox[2], i.reading, i.corners, i.weather, i.music, i.now)
        }
        gl.upload(bmp)
        plan = p
        shown = next
        lastDrawMs = nowMs
    }

    /** Blends every placed card over the current target; nothing before the first update. */
    fun draw(canvasHeight: Int) {
        val p = plan ?: return
        for (pl in p.placements) gl.draw(pl.srcL, pl.srcT, pl.dstW, pl.dstH, pl.dstX, pl.dstY, canvasHeight)
    }

    /** Frees the GL objects and the bitmap; the next update rebuilds them. */
    fun release() {
        gl.release()
        bitmap?.recycle()
        bitmap = null
        plan = null
        shown = null
        lastDrawMs = Long.MIN_VALUE
    }

    private companion object {
        /** The equalizer's repaint period while a track plays (10 frames a second). */
        const val MUSIC_FRAME_MS = 100L
    }
}
