package br.com.albeto.projection.aacontrol

import br.com.albeto.aacontrol.MapReturnPolicy
import br.com.albeto.projection.session.AaLink
import br.com.albeto.projection.session.ProjectionComponent

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * The periodic half of return-to-the-map: once a second it feeds session,
 * guidance, nav-app, rider-input and picture state into [MapReturnPolicy],
 * presses the map key when asked and logs the policy's lines. Keep the
 * decisions in [MapReturnPolicy]; this owns only the wiring.
 */
class MapReturn(
    private val log: (String) -> Unit,
    private val link: AaLink,
    private val enabled: () -> Boolean,
    private val nowMs: () -> Long,
    private val aaSilentMs: () -> Long = { Long.MAX_VALUE },
    private val policy: MapReturnPolicy = MapReturnPolicy(),
) : ProjectionComponent {

    // The seen* fields are touched only by step(); the timer runs it on one thread, so beats never
    // overlap.
    private var timer: ScheduledExecutorService? = null
    // With -1 here, the first step reports a session change for any session number other than -1.
    private var seenSession = -1
    private var seenLive = false
    private var seenHandlebarMs = 0L
    private var seenPhoneMs = 0L

    override fun start() {
        // A second start() is ignored while a timer exists.
        if (timer != null) return
        val t = Executors.newSingleThreadScheduledExecutor { r ->
            Thread(r, "aa-map-return").apply { isDaemon = true }
        }
        // Exceptions are caught so one failed beat doesn't cancel every later run of the schedule.
        t.scheduleWithFixedDelay({
            try {
                step()
            } catch (e: Exception) {
                log("[NAV] return to the map check failed: ${e.javaClass.simpleName}")
            }
        }, TICK_MS, TICK_MS, TimeUnit.MILLISECONDS)
        timer = t
    }

    override fun stop() {
        timer?.shutdownNow()
        timer = null
        // A stopped component must not leave the map marked as possibly away.
        link.mapMayBeAway = false
    }

    /** One beat of the check. */
    internal fun step() {
        val now = nowMs()

        // A new or ended session resets the policy's view of it.
        val session = link.sessionNumber
        val live = link.sessionLive
        if (session != seenSession || live != seenLive) {
            seenSession = session
            seenLive = live
            emit(policy.onSessionChanged())
        }

        link.nav.tick()
        val enabled = enabled()
        emit(policy.onGuidance(live && link.nav.active, enabled, now))

        // All queued nav-app events are drained each beat, in arrival order.
        while (true) {
            val event = link.navAppEvents.poll() ?: break
            emit(policy.onNavApp(event, enabled, now))
        }

        val handlebar = link.lastHandlebarButtonMs
        val phone = link.lastPhoneControlInputMs
        if (handlebar != seenHandlebarMs || phone != seenPhoneMs) {
            seenHandlebarMs = handlebar
            seenPhoneMs = phone
            emit(policy.onRiderInput())
        }

        // Time since the latest rider input on either channel.
        val userInputMs = maxOf(handlebar, phone)
        // Both channels at 0 mean no input yet, reported as the largest age. Example: handlebar at
        // 5000, phone at 8000, now 9500 gives 1500 ms. A clock going back clamps to 0.
        val sinceUserInput = if (userInputMs == 0L) Long.MAX_VALUE
        else (now - userInputMs).coerceAtLeast(0L)

        // Video silence only counts while a live session is decoding.
        val videoSilentMs = if (live && link.decoding) aaSilentMs().takeIf { it != Long.MAX_VALUE } else null
        emit(policy.onPicture(videoSilentMs, sinceUserInput, enabled, now))

        val sinks = link.sinks
        // The policy sees a live session only when sinks exist, and counts an open app grid or
        // phone control as the rider being busy.
        val step = policy.tick(now, live && sinks != null, link.appGridOpen || link.phoneControlOpen(now))
        if (step.pressMapKey && sinks != null) sinks.key?.invoke(MapReturnPolicy.MAP_KEY)
        emit(step.logLines)

        // Read after tick() so it reflects this beat's decision.
        link.mapMayBeAway = policy.mapMayBeAway
    }

    private fun emit(lines: List<String>) {
        for (line in lines) log(line)
    }

    private companion object {
        const val TICK_MS = 1_000L
    }
}
