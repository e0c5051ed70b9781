/*
 * Checks HandlebarMap's name lookups, microphone needs and the dash legend, and the timing rules
 * of AutoplayGuard. An empty seen set gives the full legend; otherwise only seen gestures whose
 * action is not NONE are listed. The guard pauses only media that starts after a silent session
 * start, once, and only within 10 s.
 */
package br.com.albeto.handlebar

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The map's names, Enter counts and dash legend, and the autoplay guard. */
class HandlebarRulesTest {

    @Test
    fun namesDefaultsAndDashSummary() {
        assertEquals(HandlebarGesture.NAV_FWD, HandlebarMap.gestureFromName("NAV_FWD"))
        // Lookups are case-sensitive: the lower-case name is unknown.
        assertNull(HandlebarMap.gestureFromName("nav_fwd"))
        assertNull(HandlebarMap.actionFromName("TELEPORT"))
        // Four Enter presses map to no gesture; the legend stops at three.
        assertNull(HandlebarMap.enterGesture(4))
        assertTrue(HandlebarMap.needsMicrophone(HandlebarAction.ASSISTANT))
        assertFalse(HandlebarMap.needsMicrophone(HandlebarAction.PHONE))
        val all = HandlebarMap.dashSummary(emptySet()) { it.defaultAction }
        assertEquals("▲ anterior · ▼ próximo · Enter 1× OK · Enter 2× voltar · Enter 3× mapa", all)
        val seen = setOf(HandlebarGesture.NAV_FWD, HandlebarGesture.SELECT_SINGLE, HandlebarGesture.SELECT_DOUBLE)
        val some = HandlebarMap.dashSummary(seen) {
            if (it == HandlebarGesture.SELECT_DOUBLE) HandlebarAction.NONE else it.defaultAction
        }
        assertEquals("▼ próximo · Enter 1× OK", some)
    }

    @Test
    fun autoplayGuardPausesOnceInsideItsWindow() {
        val guard = AutoplayGuard()
        // Media already playing at session start is left alone: no watch, and the first check is
        // DONE.
        assertFalse(guard.onSessionStarted(mediaPlaying = true, nowMs = 0))
        assertEquals(AutoplayGuard.Decision.DONE, guard.onCheck(true, 100))
        assertTrue(guard.onSessionStarted(mediaPlaying = false, nowMs = 1_000))
        assertEquals(AutoplayGuard.Decision.WATCH, guard.onCheck(false, 5_000))
        // 10 000 ms after a silent start media begins, still inside the window, so it is paused.
        assertEquals(AutoplayGuard.Decision.PAUSE, guard.onCheck(true, 11_000))
        assertEquals(AutoplayGuard.Decision.DONE, guard.onCheck(true, 11_100))
        guard.onSessionStarted(false, 20_000)
        // 10 001 ms after the start, one past the window, so nothing is paused.
        assertEquals(AutoplayGuard.Decision.DONE, guard.onCheck(true, 30_001))
    }
}
