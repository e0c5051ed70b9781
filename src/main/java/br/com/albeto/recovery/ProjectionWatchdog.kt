package br.com.albeto.recovery

import br.com.albeto.projection.HomeTestFlags

/**
 * Thread that reads the signals, runs the policy, and hands the decision to
 * [execute].
 */
class ProjectionWatchdog(
    private val readSignals: () -> Signals,
    private val execute: (Decision) -> Unit,
    /** Freeze simulation: which side to fake (null = none). */
    private val readSimulation: () -> Side?,
    private val log: (String) -> Unit,
) {

    private var thread: Thread? = null

    @Volatile
    private var active = false

    fun start() {
        // A second start while a thread exists does nothing.
        if (thread != null) return
        active = true
        thread = Thread(::loop, THREAD_NAME).apply {
            // Daemon, so this thread never keeps the JVM alive.
            isDaemon = true
            start()
        }
        log("[RECOVERY] projection watchdog on")
    }

    fun stop() {
        // Cleared before the interrupt, so the loop also exits when the interrupt lands outside
        // the sleep.
        active = false
        val t = thread ?: return
        thread = null
        t.interrupt()
        // When stop runs on the watchdog thread itself, for example from execute, joining would
        // only wait out the timeout.
        if (t !== Thread.currentThread()) {
            try {
                t.join(STOP_WAIT_MS)
            } catch (_: InterruptedException) {
                // Restores the interrupt status swallowed by the catch.
                Thread.currentThread().interrupt()
            }
        }
    }

    private fun loop() {
        var memory = Memory()
        // Set while a freeze simulation is running; null means real signals.
        var simulation: FreezeSimulation? = null
        while (active) {
            try {
                // Sleeps first, so the first read comes one period after start.
                Thread.sleep(PERIOD_MS)
            } catch (_: InterruptedException) {
                return
            }
            // Catches a stop that happened during the sleep.
            if (!active) return
            try {
                val read = readSignals()
                val side = readSimulation()
                // A new flag replaces a running simulation and restarts its clock from this read.
                if (side != null) {
                    simulation = FreezeSimulation(side, read.nowMs)
                    log("[RECOVERY] simulating a freeze (${side.name.lowercase()}) from the test flag")
                }
                val signals = simulation?.applyTo(read) ?: read
                val decision = RecoveryPolicy.decide(signals, memory)
                // Memory advances every cycle, even when nothing is logged or executed.
                memory = decision.memory
                decision.recovered?.let { log(RecoveryPolicy.recoveredLine(it)) }
                // Execution happens only for decisions that produce a log line.
                RecoveryPolicy.logLine(decision)?.let {
                    log(it)
                    execute(decision)
                }
                if (simulation?.finished(decision, signals.nowMs) == true) {
                    simulation = null
                    log("[RECOVERY] end of the freeze simulation")
                }
            } catch (e: Exception) {
                // The loop keeps running after an error. Memory stays as it was if the failure
                // came before the decision.
                log("[RECOVERY] watchdog error: $e")
            }
        }
    }

    companion object {
        const val PERIOD_MS = 1_000L
        const val THREAD_NAME = "albeto-projection-watchdog"

        /** Flag that starts a freeze simulation. */
        const val SIMULATION_FLAG = "simulate-freeze.flag"

        private const val STOP_WAIT_MS = 1_500L

        /**
         * Consumes the simulation flag and translates its side. Null when there
         * is no flag or the text does not name a side (warning in the log).
         */
        fun readSimulationFlag(flags: HomeTestFlags, log: (String) -> Unit): Side? {
            val (text, deleted) = flags.take(SIMULATION_FLAG) ?: return null
            if (!deleted) log("[RECOVERY] could not delete $SIMULATION_FLAG")
            val side = FreezeSimulation.sideFromText(text)
            if (side == null) {
                log("[RECOVERY] $SIMULATION_FLAG with \"${text.trim()}\": use \"aa\" or \"bike\"")
            }
            return side
        }
    }
}
