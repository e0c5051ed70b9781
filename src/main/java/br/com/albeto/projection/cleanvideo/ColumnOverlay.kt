package br.com.albeto.projection.cleanvideo

import br.com.albeto.aacontrol.AaServerHint
import br.com.albeto.navigation.MotionLatch
import br.com.albeto.projection.session.AaLink
import br.com.albeto.projection.video.DashOverlay
import br.com.albeto.projection.video.GlServerHint
import br.com.albeto.projection.video.GlStrip
import com.albeto.videohost.OverlayFrame
import com.albeto.videohost.OverlayPlugin
import com.albeto.videohost.PixelRect

/**
 * Draws the column — the scroll strip, the rail card and the server
 * hint — onto each canvas frame through the GL compositor.
 */
class ColumnOverlay(
    private val link: AaLink,
    /** The host's timebase, the one frame times are given in. */
    private val nowMs: () -> Long,
    /** Overrides guidance and motion for the strip's navigating state. */
    private val navForce: () -> Boolean?,
) : OverlayPlugin {

    /**
     * Created lazily by the first draw that needs them, and recreated after release.
     */
    private var strip: GlStrip? = null
    private var hint: GlServerHint? = null
    private val motion = MotionLatch()

    /** The rail card, drawn beside the column. */
    private val rail = RailCardOverlay()

    /** The state the last frame was drawn with. */
    private var drawn: ColumnState? = null

    private fun stateAt(now: Long): ColumnState {
        // The sentinel test must come first: now - Long.MIN_VALUE overflows to a negative number
        // and would never reach the period. Upkeep runs at most once per second, whichever of
        // hasNewContent and draw calls first.
        if (lastUpkeepMs == Long.MIN_VALUE || now - lastUpkeepMs >= UPKEEP_EVERY_MS) {
            // Stamped before the work, so an upkeep that throws is not retried until a full period
            // later.
            lastUpkeepMs = now
            link.nav.tick()
            motion.update(DashOverlay.currentSpeedKmh(), now)
            rail.upkeep(now)
        }
        // The state is recomputed on every call; only the nav tick, motion sample and rail upkeep
        // are throttled.
        return ColumnRule.state(
            layout = DashOverlay.layoutThisSession,
            guiding = link.nav.active,
            moving = motion.moving,
            forced = navForce(),
            appGridOpen = link.appGridOpen,
            mapMayBeAway = link.mapMayBeAway,
            phoneControl = link.phoneControlOpen(now),
        )
    }

    /** Whether the last frame wanted the server hint. */
    private var hintDrawn = false

    /** The server hint is wanted while the AA server is silent and no
     *  session is live. */
    private fun hintWanted(): Boolean =
        link.aaServerSilent && !link.sessionLive

    /** Time of the last upkeep (nav tick, motion sample, rail upkeep). */
    private var lastUpkeepMs = Long.MIN_VALUE

    /** Whether the next frame would differ from the last one drawn. */
    override fun hasNewContent(): Boolean {
        // Checked first because the hint can change even when the strip is off for the session.
        if (hintWanted() != hintDrawn) return true
        if (!DashOverlay.stripThisSession) {
            return false
        }
        val now = nowMs()
        val state = stateAt(now)
        // drawn is null before the first draw, so the first check always reports new content.
        if (state != drawn) return true
        if (rail.hasNewContent()) return true
        // A hidden strip has nothing to redraw; rail changes were already caught above.
        if (state.hidden) return false
        // With no strip yet, this is false.
        return strip?.needsUpdate(now, state.navigating) == true
    }

    override fun draw(frame: OverlayFrame) {
        val usable = frame.usableArea
        // Without the strip only the hint is drawn, with no rail on its left and no column limit
        // on its right.
        if (!DashOverlay.stripThisSession) {
            drawServerHint(frame, 0, null)
            return
        }
        val state = stateAt(frame.timeMs)
        // Recorded before drawing, so hasNewContent compares against the state this frame used.
        drawn = state
        // The rail card's right edge; 0 while it is hidden.
        val railRight = if (state.railHidden) {
            0
        } else {
            rail.draw(frame)
        }

        // The hint and the strip share one column box.
        val column = DashOverlay.columnBox(usable.x, usable.y, usable.width, usable.height)
        // The hint's right limit is the column's left edge, relative to the usable area; with no
        // column box it is null and the hint is unbounded.
        val hintLeft = column?.get(0)?.minus(usable.x)
        drawServerHint(frame, railRight, hintLeft)
        // The hint is drawn even while the strip is hidden.
        if (state.hidden) {
            return
        }
        val box = column ?: return
        val s = strip ?: GlStrip().also { strip = it }
        s.update(
            columnBox = box,
            usable = intArrayOf(usable.x, usable.y, usable.width, usable.height),
            navigating = state.navigating,
            nowMs = frame.timeMs,
            railRight = railRight,
        )
        s.draw(frame.canvasHeight)
    }

    /** Draws the server hint between the rail card and the column,
     *  when it is wanted and visible. */
    private fun drawServerHint(frame: OverlayFrame, railRight: Int, hintLeft: Int?) {
        val wanted = hintWanted()
        // This records the wish, not whether the hint was drawn. A hint that is wanted but not
        // visible therefore does not make every frame count as new.
        hintDrawn = wanted
        if (!wanted || !AaServerHint.visible(true, link.sessionLive, frame.isIdleFrame)) return
        val usable = frame.usableArea
        val layout = AaServerHint.layout(
            areaWidth = usable.width,
            areaHeight = usable.height,
            railRight = railRight,
            columnLeft = hintLeft,
        ) ?: return
        val h = hint ?: GlServerHint().also { hint = it }
        h.draw(layout, usable.x, usable.y, frame.canvasHeight)
    }

    /**
     * GL objects are released and their references dropped so a later draw builds fresh ones; the
     * motion latch and the drawn state are kept.
     */
    override fun release() {
        hint?.release()
        hint = null
        strip?.release()
        strip = null
        rail.release()
    }

    private companion object {
        /** Upkeep cadence of the state fetch. */
        const val UPKEEP_EVERY_MS = 1000L
    }
}
