/*
 * Adapts session callbacks onto the AaLink. On session start it notifies the link and attaches
 * sinks that route bike key, scroll, touch and night events into the given CleanAaInput. The other
 * callbacks forward decoding, session end, navigation status, turn, distance, audio and silence
 * notes to the link. Navigation focus and feed changes are queued as NavAppEvent values on
 * link.navAppEvents.
 */
package br.com.albeto.projection.cleanaa

import br.com.albeto.aacontrol.MapReturnPolicy
import br.com.albeto.aacontrol.PhoneTouchMap
import br.com.albeto.projection.session.AaLink
import br.com.albeto.projection.session.AaSinks
import br.com.albeto.projection.video.DashOverlay

/** Phone projection lifecycle as the link callbacks see it. */
internal class LinkSessionEvents(
    private val link: AaLink,
    private val margins: () -> Pair<Int, Int> = { 0 to 0 },
) : AaSessionEvents {
    override fun sessionStarted(input: CleanAaInput) {
        link.onAapSessionStarted()
        // The sinks hold the input passed to this call, so bike input reaches that session's
        // input.
        link.attachSinks(
            AaSinks(
                input::key,
                input::scroll,
                { action, pointerId, bikeX, bikeY ->
                    link.pipeline?.mapBikeTouchToSource(bikeX, bikeY)?.let { (sx, sy) ->
                        // The bike touch lands in the pipeline texture; take the
                        // overlay margins off to get frame coordinates.
                        val (mx, my) = margins()
                        // margins() is read on every touch, so with the default margins of (0, 0)
                        // only the source point decides the frame point. A touch is dropped if the
                        // pipeline is null or returns no source point.
                        PhoneTouchMap.windowToFrame(sx, sy, mx, my).let { p ->
                            input.touch(action, pointerId, p.x, p.y)
                        }
                    }
                },
                { on ->
                    input.night(on)
                    // Night mode also sets the shared DashOverlay map flag, not just the input.
                    DashOverlay.nightMap = on
                },
            ),
        )
    }

    override fun decoding() = link.onDecoding()

    override fun sessionEnded() = link.onAapSessionEnded()

    // running true sends status 1, and false sends 2.
    override fun guidance(running: Boolean) = link.nav.onStatus(if (running) 1 else 2)

    override fun nextTurn(label: String) = link.nav.onTurn(label)

    override fun distance(meters: Int) = link.nav.onDistance(meters)

    override fun audioActive() = link.noteAaAudioActive()

    override fun serverSilent(silent: Boolean) {
        link.aaServerSilent = silent
    }

    override fun navigationFocus(kind: Int) {
        // Kinds other than 1 and 2 add no event.
        when (kind) {
            NAV_FOCUS_CAR -> link.navAppEvents.add(MapReturnPolicy.NavAppEvent.FOCUS_CAR)
            NAV_FOCUS_PHONE -> link.navAppEvents.add(MapReturnPolicy.NavAppEvent.FOCUS_PHONE)
            else -> Unit
        }
    }

    override fun navigationFeed(started: Boolean) {
        link.navAppEvents.add(
            if (started) MapReturnPolicy.NavAppEvent.FEED_STARTED else MapReturnPolicy.NavAppEvent.FEED_STOPPED,
        )
    }

    private companion object {
        const val NAV_FOCUS_CAR = 1
        const val NAV_FOCUS_PHONE = 2
    }
}
