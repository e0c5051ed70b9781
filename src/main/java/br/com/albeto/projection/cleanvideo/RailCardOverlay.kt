/*
 * Keeps a rail card's content current and paints it as a GL card into overlay frames. upkeep
 * rebuilds the block contents from the shown rail items, the clock and the weather, or from demo
 * values. hasNewContent compares that content with what the last draw used, so callers repaint
 * only when it differs. draw records the content as shown, sizes the card from the usable area and
 * the session DPI, and creates the GL card on first use. A log line is written only when the items
 * or the card width change, and release drops the GL card and logs that nothing is shown.
 */
package br.com.albeto.projection.cleanvideo

import br.com.albeto.projection.profile.RailBlockContent
import br.com.albeto.projection.profile.RailCard
import br.com.albeto.projection.profile.RailItem
import br.com.albeto.projection.video.DashOverlay
import br.com.albeto.projection.video.GlRailCard
import br.com.albeto.projection.video.RailCardSource
import br.com.albeto.projection.weather.DashWeather
import com.albeto.videohost.OverlayFrame

class RailCardOverlay(
    private val wallMs: () -> Long = { System.currentTimeMillis() },
) {
    private val clock = MinuteClock()
    private var contents: List<RailBlockContent>? = null

    // what the GL card was last drawn from — see hasNewContent()
    private var shown: List<RailBlockContent>? = null

    private var gl: GlRailCard? = null

    // rail items + card width last logged; content changes alone don't re-log
    private var logged: Pair<List<RailItem>, Int>? = null

    /** Rebuilds the card's content. */
    fun upkeep(nowMs: Long) {
        val items = DashOverlay.railCardItemsShown
        if (items == null) {
            contents = null
            return
        }
        // The clock re-reads hour and minute only when the wall-clock minute changes.
        clock.update(wallMs.invoke())
        contents = RailCard.contents(
            items,
            if (DashOverlay.demo) RailCard.DEMO
            else RailCardSource.current(clock.hour, clock.minute, DashWeather.current(nowMs)),
        )
    }

    /** Has the content changed since the last draw — a repaint is owed. */
    fun hasNewContent(): Boolean = wanted() != shown

    /**
     * Paints the card; returns its right edge within the usable area (0 = nothing drawn).
     */
    fun draw(frame: OverlayFrame): Int {
        val content = wanted()
        shown = content
        val items = DashOverlay.railCardItemsShown
        val usable = frame.usableArea
        val dpiThisSession = DashOverlay.dpiThisSession
        val rect = content?.let { RailCard.rect(usable.width, usable.height, dpiThisSession) }
        // Content, items or rect missing, including items cleared since upkeep, means nothing is
        // drawn; 0 tells the caller no right edge is taken.
        if (content == null || items == null || rect == null) {
            log(null)
            return 0
        }
        val card = gl ?: GlRailCard().also { gl = it }
        card.update(
            rect.width, rect.height,
            RailCard.cornerExtentPx(dpiThisSession),
            RailCard.mapCornerRadiusPx(dpiThisSession),
            content,
        )
        card.draw(
            usable.x + rect.left,
            usable.y + rect.top,
            frame.canvasHeight,
            !frame.isIdleFrame,
        )
        log(items to rect.width)
        return rect.right
    }

    fun release() {
        gl?.release()
        gl = null
        log(null)
    }

    // Checks the items again, so content built before they were cleared counts as absent without
    // waiting for the next upkeep.
    private fun wanted(): List<RailBlockContent>? =
        if (DashOverlay.railCardItemsShown == null) null else contents

    private fun log(now: Pair<List<RailItem>, Int>?) {
        if (now == logged) return
        logged = now
        DashOverlay.log(RailCard.logLine(now?.first, now?.second ?: 0))
    }
}
