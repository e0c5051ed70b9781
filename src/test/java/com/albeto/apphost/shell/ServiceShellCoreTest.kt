/*
 * Exercises ServiceShellCore without Android. A fake ShellPlatform refuses foreground types
 * through refuse, fails one lock kind through failingLock and records lock state in held. A fake
 * session can be made to throw on start. Each test drives the core with Start commands and
 * onDestroy, then reads the session and platform calls from calls and the reported events from
 * events.
 */
package com.albeto.apphost.shell

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ServiceShellCoreTest {
    private val calls = mutableListOf<String>()
    private val events = mutableListOf<ShellEvent>()
    private val held = mutableMapOf<LockKind, Boolean>()
    private var refuse: (Set<ForegroundType>) -> Boolean = { false }
    private var failingLock: LockKind? = null
    private var sessionFails = false

    /**
     * Each lock call returns a new object, but all of them read and write the same held entry for
     * their kind, so a release through any of them counts.
     */
    private val platform = object : ShellPlatform {
        override val microphoneTypeSupported = true
        override fun flushLog() {}
        override fun hasFineLocation() = true
        override fun hasRecordAudio() = true
        override fun enterForeground(types: Set<ForegroundType>, stateText: String) {
            // A refused set throws SecurityException, and the tests below show the core then
            // moving on to the next set.
            if (refuse(types)) throw SecurityException("type refused")
        }
        override fun postNotification(stateText: String) {}
        override fun lock(kind: LockKind) = object : ShellLock {
            override val isHeld get() = held[kind] == true
            override fun acquire() {
                if (kind == failingLock) throw RuntimeException("no lock")
                held[kind] = true
            }
            override fun release() { held[kind] = false }
        }
        override fun stopService() { calls += "stopService" }
    }

    private val core = ServiceShellCore(
        platform,
        object : ShellSession {
            override fun start() { calls += "start"; if (sessionFails) throw IllegalStateException("boom") }
            override fun stop() { calls += "stop" }
        },
        RunningState(),
        "A ligar…",
        listener = { events += it },
    )

    @Test
    fun foregroundTypesFallBackInOrderAndTheMicrophoneNeedsAForegroundStart() {
        // The fallback sets drop the microphone first and then location, and every set keeps the
        // connected-device type.
        assertEquals(
            listOf(
                setOf(ForegroundType.CONNECTED_DEVICE, ForegroundType.LOCATION, ForegroundType.MICROPHONE),
                setOf(ForegroundType.CONNECTED_DEVICE, ForegroundType.LOCATION),
                setOf(ForegroundType.CONNECTED_DEVICE),
            ),
            ForegroundRules.attempts(fineLocation = true, recordAudio = true, microphoneAllowed = true),
        )
        // The arguments are positional: no fine location and the microphone not allowed leave only
        // the connected-device type.
        assertEquals(listOf(setOf(ForegroundType.CONNECTED_DEVICE)), ForegroundRules.attempts(false, true, false))
        // A start from the background, or a redelivered start, does not permit the microphone type
        // even when it is requested.
        assertFalse(ForegroundRules.microphoneAllowedForStart(hasRequest = true, redelivered = false, fromBackground = true))
        assertFalse(ForegroundRules.microphoneAllowedForStart(hasRequest = true, redelivered = true, fromBackground = false))

        // The microphone type is refused: the shell settles on the next set.
        refuse = { ForegroundType.MICROPHONE in it }
        core.onCommand(ShellCommand.Start())
        assertEquals(setOf(ForegroundType.CONNECTED_DEVICE, ForegroundType.LOCATION), core.foregroundTypes)
        // The first attempt, with the microphone, is refused and the second is accepted, so no
        // third set is tried.
        assertEquals(listOf(false, true), events.filterIsInstance<ShellEvent.ForegroundAttempt>().map { it.accepted })
    }

    @Test
    fun everyTypeRefusedStopsWithoutStartingTheSession() {
        refuse = { true }
        core.onCommand(ShellCommand.Start())
        assertTrue(ShellEvent.ForegroundRefused in events)
        // No set is accepted, so the service is stopped and session.start is never called.
        assertEquals(listOf("stopService"), calls)
    }

    @Test
    fun locksAreTakenOnceReleasedOnDestroyAndOnlyTheCpuLockIsRequired() {
        failingLock = LockKind.CPU
        core.onCommand(ShellCommand.Start())
        core.onCommand(ShellCommand.Start())
        val failed = events.filterIsInstance<ShellEvent.LockFailed>()
        // Both Start commands report the CPU lock failing, each noting that projection stalls with
        // the screen off.
        assertEquals(listOf(LockKind.CPU, LockKind.CPU), failed.map { it.kind })
        assertTrue(failed.all { it.projectionStallsWithScreenOff })
        assertEquals(2, events.filterIsInstance<ShellEvent.LockAcquired>().size)
        assertTrue(ShellEvent.AlreadyRunning in events)
        // The session starts despite the CPU lock failure, and the second Start only reports
        // AlreadyRunning.
        assertEquals(listOf("start"), calls)

        core.onDestroy()
        assertEquals(listOf("start", "stop"), calls)
        // After onDestroy, no lock kind is still held.
        assertFalse(held.values.any { it })
    }

    @Test
    fun aSessionThatFailsToStartIsStoppedOnceAndItsLocksReleased() {
        sessionFails = true
        core.onCommand(ShellCommand.Start())
        core.onDestroy()
        // The failed start is followed by one stop and then stopService, and onDestroy adds no
        // second stop.
        assertEquals(listOf("start", "stop", "stopService"), calls)
        assertTrue(events.any { it is ShellEvent.SessionStartFailed })
        // The locks are released even though the session never ran.
        assertFalse(held.values.any { it })
    }
}
