/*
 * Exercises RecoveryPolicy as a function of Signals and Memory. It ticks once per simulated second
 * and passes each decision's memory into the next call. It also checks the ExitPolicy, which
 * decides whether a user exit reopens or stops.
 */
package br.com.albeto.recovery

import org.junit.Assert.assertEquals
import org.junit.Test

class RecoveryRulesTest {
    /**
     * Baseline with both sides alive and frames 100 ms old. Each test copies it, or lets
     * FreezeSimulation alter it, so that only one side looks frozen.
     */
    private fun healthy(now: Long) = Signals(
        nowMs = now, projecting = true, aaSessionAlive = true, aaHasDecoded = true, msWithoutAaFrame = 100,
        msWithoutAaInput = 10_000, bikeWifi = true, bikeConnected = true, bikeReconnecting = false,
        bikeGaveUp = false, msWithoutBikeFrame = 100,
    )

    /** Ticks once a second under a simulated freeze of [side]; the actions taken, with their second. */
    private fun simulate(side: Side, seconds: Int): List<Pair<Long, Action>> {
        val sim = FreezeSimulation(side, 0)
        var memory = Memory()
        val taken = ArrayList<Pair<Long, Action>>()
        for (s in 1..seconds) {
            val d = RecoveryPolicy.decide(sim.applyTo(healthy(s * 1000L)), memory)
            // Memory must be carried from tick to tick. Starting each tick from a fresh Memory()
            // would lose the attempt counts and timing the backoff depends on.
            memory = d.memory
            if (d.action != Action.NONE) taken.add(s.toLong() to d.action)
            // The simulation ends the freeze based on the decision taken, so the loop may stop
            // before the given number of seconds.
            if (sim.finished(d, s * 1000L)) break
        }
        return taken
    }

    @Test
    fun aSimulatedFreezeWalksTheLadder() {
        assertEquals(listOf(6L to Action.REQUEST_KEYFRAME, 20L to Action.RESTART_BIKE), simulate(Side.BIKE, 60))
        assertEquals(listOf(20L to Action.RESTART_AA), simulate(Side.AA, 60))
        assertEquals(Side.BIKE, FreezeSimulation.sideFromText(" Bike\n"))
    }

    @Test
    fun restartsBackOffThenGiveUp() {
        var memory = Memory()
        val first = HashMap<Action, Long>()
        for (s in 1..200L) {
            // The bike gap equals the elapsed time, so the bike side looks frozen from the very
            // first tick.
            val frozen = healthy(s * 1000).copy(bikeGaveUp = true, msWithoutBikeFrame = s * 1000)
            val d = RecoveryPolicy.decide(frozen, memory)
            memory = d.memory
            if (d.action != Action.NONE) first.putIfAbsent(d.action, s)
            if (d.action == Action.GIVE_UP) break
        }
        // Restarts at 1 s, 16 s, 46 s (15, 30 s apart), give-up 60 s later.
        assertEquals(mapOf(Action.RESTART_BIKE to 1L, Action.GIVE_UP to 106L), first)
        assertEquals(3, memory.bike.attempts)
    }

    @Test
    fun exitReopensThreeTimesInTwoMinutes() {
        val p = ExitPolicy()
        // Exits at 0, 1, 2 and 3 s give three reopens, and the fourth exit stops. At 121 s the
        // earlier exits have left the two-minute window, so it reopens again.
        val actions = (0..3).map { p.onUserExit(it * 1000L, bikeConnected = true, bikeGone = false, stopping = false).action }
        assertEquals(listOf(ExitAction.REOPEN, ExitAction.REOPEN, ExitAction.REOPEN, ExitAction.STOP), actions)
        assertEquals(ExitAction.REOPEN, p.onUserExit(121_000, true, false, false).action)
        // With bikeConnected false the exit stops even though the window allows a reopen.
        assertEquals(ExitAction.STOP, p.onUserExit(122_000, false, false, false).action)
    }
}
