/*
 * Feeds timed media-button commands through a real HandlebarInterpreter into HandlebarDispatcher.
 * The target records what it receives, saved actions fall back to each gesture's default, and
 * delayed steps are queued instead of run. The checks cover the key codes and scrolls that reach
 * the target, the block after HOME, the steps queued after it, and what reset and a missing
 * session do.
 */
package br.com.albeto.projection.cleanhost

import br.com.albeto.handlebar.HandlebarAction
import br.com.albeto.handlebar.HandlebarGesture
import com.albeto.bikelink.buttons.HandlebarInterpreter
import com.albeto.bikelink.buttons.MediaCommand
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Button presses → gestures → saved actions → Android Auto keys, with the dispatch rules. */
class HandlebarDispatcherTest {

    private class Target : HandlebarTarget {
        override var ready = true
        val sent = mutableListOf<String>()
        val grid = mutableListOf<Boolean>()
        override fun used(nowMs: Long) = Unit
        override fun scroll(delta: Int) { sent += "scroll $delta" }
        override fun key(keyCode: Int) { sent += "key $keyCode" }
        override fun appGridOpen(open: Boolean) { grid += open }
    }

    private val target = Target()
    private val saved = HashMap<HandlebarGesture, HandlebarAction>()
    /**
     * later() only queues (delay, step) pairs; a test runs them by hand to stand for time passing.
     */
    private val pending = mutableListOf<Pair<Long, () -> Unit>>()
    private val logs = mutableListOf<String>()
    private val reported = mutableListOf<String>()
    private var homes = 0
    private val dispatcher = HandlebarDispatcher(
        target = target,
        actionOf = { saved[it] ?: it.defaultAction },
        later = { delay, run -> pending += delay to run },
        log = { logs += it },
        report = { g, a -> reported += "${g.name}=${a.name}" },
        navigateHome = { homes++ },
    )
    private val interpreter = HandlebarInterpreter()

    private fun press(command: MediaCommand, at: Long) =
        interpreter.onCommand(command, at).forEach { dispatcher.onEvent(it, at) }

    /**
     * Ticks let the interpreter emit gestures that wait on time, such as a finished press count.
     */
    private fun tick(at: Long) = interpreter.onTick(at).forEach { dispatcher.onEvent(it, at) }

    /**
     * Presses 150 ms apart, then a tick 1 s later ends the count.
     */
    private fun enter(times: Int, at: Long) {
        repeat(times) { press(MediaCommand.HEADSET_HOOK, at + it * 150L) }
        tick(at + 1_000)
    }

    @Test
    fun enterCountsAndArrowsBecomeTheSavedActions() {
        press(MediaCommand.HEADSET_HOOK, 0)
        press(MediaCommand.PLAY_PAUSE, 50) // echo inside 100 ms: still one press
        tick(600)
        // The expected keys are 23 for the single enter and 4 for the double, then scroll 1 for
        // the forward arrow.
        enter(2, 10_000)
        press(MediaCommand.NEXT_TRACK, 20_000)
        // A gesture saved as NONE sends nothing and is not reported.
        saved[HandlebarGesture.NAV_BACK] = HandlebarAction.NONE
        press(MediaCommand.PREVIOUS_TRACK, 21_000)
        // NAVIGATE_HOME calls navigateHome instead of sending a key.
        saved[HandlebarGesture.SELECT_SINGLE] = HandlebarAction.NAVIGATE_HOME
        enter(1, 30_000)
        assertEquals(listOf("key 23", "key 4", "scroll 1"), target.sent)
        assertEquals(1, homes)
        assertEquals(
            listOf("SELECT_SINGLE=SELECT", "SELECT_DOUBLE=BACK", "NAV_FWD=KNOB_FORWARD", "SELECT_SINGLE=NAVIGATE_HOME"),
            reported,
        )
    }

    @Test
    fun tripleEnterOpensMapThenHomeWhichBlocksEnterAndScrollsOutOfExit() {
        enter(3, 0)
        enter(3, 5_000)
        // The second triple enter sends 3 rather than repeating the first key, because the first
        // opened the map.
        assertEquals(listOf("key 65538", "key 3"), target.sent)
        enter(1, 6_000) // 1 s after HOME: blocked
        assertEquals(2, target.sent.size)
        assertTrue(logs.any { "ignored" in it })
        // HOME queues two steps, at 1 800 and 3 200 ms, and each sends a forward scroll once run.
        assertEquals(listOf(1_800L, 3_200L), pending.map { it.first })
        pending.forEach { it.second() }
        assertEquals(listOf("key 65538", "key 3", "scroll 1", "scroll 1"), target.sent)
        enter(1, 20_000)
        assertEquals("key 23", target.sent.last())
        // A reset cancels steps queued before it.
        pending.clear()
        enter(3, 30_000)
        enter(3, 31_000)
        // Steps queued before reset are stale: running them afterwards sends nothing.
        dispatcher.reset()
        val before = target.sent.size
        pending.forEach { it.second() }
        assertEquals(before, target.sent.size)
    }

    @Test
    fun focusNudgeAfterMapThenPlainKnob() {
        enter(3, 0)
        press(MediaCommand.NEXT_TRACK, 2_000)
        press(MediaCommand.PREVIOUS_TRACK, 2_500)
        press(MediaCommand.PREVIOUS_TRACK, 2_600)
        // Right after the map, the forward and back arrows send 20 and 19; the next back arrow is
        // a plain knob scroll.
        assertEquals(listOf("key 65538", "key 20", "key 19", "scroll -1"), target.sent)
        enter(3, 10_000) // the map is open, so this is HOME
        // 14 001 − 10 300 = 3 701 ms, beyond 3 000, so the arrow is a plain scroll.
        press(MediaCommand.NEXT_TRACK, 14_001) // HOME at 10 300: past the 3 s window
        assertEquals(listOf("key 3", "scroll 1"), target.sent.takeLast(2))
    }

    @Test
    fun appGridIsToldOnlyWhenItFlipsAndNothingGoesOutWithoutSession() {
        enter(3, 0)
        enter(3, 1_000) // HOME opens the grid
        press(MediaCommand.NEXT_TRACK, 10_000)
        enter(1, 11_000) // SELECT closes it
        // The grid is told only on changes: the forward arrow at 10 s sends no update.
        assertEquals(listOf(true, false), target.grid)
        // With the target not ready, nothing is sent and the reason is logged.
        target.ready = false
        val before = target.sent.size
        enter(2, 20_000)
        assertEquals(before, target.sent.size)
        assertTrue(logs.last().contains("no Android Auto session"))
    }
}
