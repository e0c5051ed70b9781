/*
 * Drives one foreground shell through start, stop and destroy commands. A start enters the
 * foreground, tries to hold every lock kind and starts the session unless the shared running flag
 * is already set. A stop or failure finishes the shell and asks the platform to stop the service.
 * After onDestroy, commands are ignored. Platform and session calls are caught rather than thrown,
 * and most failures are reported as a ShellEvent. sessionStartCalled and sessionStopCalled make
 * session.stop run at most once, and only after session.start was called.
 */
package com.albeto.apphost.shell

class ServiceShellCore(
    private val platform: ShellPlatform,
    private val session: ShellSession,
    private val running: RunningState,
    initialStateText: String,
    private val wantsMicrophone: () -> Boolean = { true },
    private val listener: (ShellEvent) -> Unit,
) {
    // Filled lazily by acquireLocks and kept across starts, so later starts reuse the same lock
    // objects; releaseLocks walks them in creation order.
    private val locks = LinkedHashMap<LockKind, ShellLock>()
    private var sessionStartCalled = false
    private var sessionStopCalled = false
    private var destroyed = false
    // Set by finish or onDestroy; once true, any later start only asks the platform to stop the
    // service again.
    private var finished = false

    var stateText: String = initialStateText
        set(value) {
            field = value
            // Posts only while in the foreground and when the text differs from what is shown. On
            // failure lastPostedText stays unchanged, so setting the same text again retries the
            // post.
            if (!destroyed && isForeground && value != lastPostedText) {
                try {
                    platform.postNotification(value)
                    lastPostedText = value
                } catch (error: Exception) {
                    emit(ShellEvent.NotificationFailed(describe(error)))
                }
            }
        }
    // Readable from any thread.
    @Volatile var isForeground: Boolean = false
        private set
    // Readable from any thread.
    @Volatile var isStopped: Boolean = false
        private set
    private var currentTypes: Set<ForegroundType> = emptySet()
    private var lastPostedText: String? = null

    val foregroundTypes: Set<ForegroundType> get() = currentTypes

    fun onCommand(command: ShellCommand) {
        if (destroyed) return
        when (command) {
            is ShellCommand.Start -> onStart(command)
            is ShellCommand.Stop -> onStop(command)
        }
    }

    private fun onStart(command: ShellCommand.Start) {
        if (finished) {
            stopServiceQuietly()
            return
        }
        // The microphone is tried only when it is supported and wanted, and either ForegroundRules
        // permits it for this start or the current types already include it, so a repeated start
        // keeps a type already granted.
        val attemptMicrophone = microphoneWanted() && (
            ForegroundRules.microphoneAllowedForStart(
                hasRequest = command.hasRequest,
                redelivered = command.redelivered,
                fromBackground = command.fromBackground,
            ) || foregroundTypes.contains(ForegroundType.MICROPHONE)
        )
        if (!enterForeground(attemptMicrophone)) {
            emit(ShellEvent.ForegroundRefused)
            finish()
            return
        }
        acquireLocks()
        // A repeated start refreshes the foreground and locks but leaves the running session
        // alone.
        if (running.value) {
            emit(ShellEvent.AlreadyRunning)
            return
        }
        // Set before session.start so listeners see true first; sessionStartCalled lets the
        // failure path below reach session.stop.
        running.set(true)
        sessionStartCalled = true
        try {
            session.start()
        } catch (error: Exception) {
            running.set(false)
            emit(ShellEvent.SessionStartFailed(describe(error)))
            stopSessionOnce()
            releaseLocks()
            finish()
            return
        }
        emit(ShellEvent.Started)
    }

    private fun onStop(command: ShellCommand.Stop) {
        when (command.origin) {
            StopOrigin.APPLICATION -> emit(ShellEvent.StopRequestedByApplication)
            StopOrigin.NOTIFICATION -> emit(ShellEvent.StopTappedInNotification)
        }
        finish()
    }

    fun onDestroy() {
        if (destroyed) return
        destroyed = true
        // No command can run after this point.
        finished = true
        running.set(false)
        isStopped = true
        stopSessionOnce()
        releaseLocks()
        isForeground = false
        emit(ShellEvent.Destroyed(sessionStartCalled))
        try {
            platform.flushLog()
        } catch (_: Exception) {}
    }

    /**
     * Returns true after the microphone foreground type is confirmed.
     * Returns false without an event when destroyed, finished or not in the
     * foreground.
     */
    fun allowMicrophoneNow(): Boolean {
        if (destroyed || finished || !isForeground) return false
        if (foregroundTypes.contains(ForegroundType.MICROPHONE)) return true
        if (!microphoneWanted() || !safe { platform.hasRecordAudio() }) {
            emit(ShellEvent.MicrophoneTypeResult(false))
            return false
        }
        // The boolean result is ignored. Success is read back from foregroundTypes, which changes
        // only when a plan is accepted, so a refused upgrade keeps the previous types and returns
        // false.
        enterForeground(allowMicrophone = true)
        val result = foregroundTypes.contains(ForegroundType.MICROPHONE)
        emit(ShellEvent.MicrophoneTypeResult(result))
        return result
    }

    // Covers every LockKind, reporting false for kinds never created or whose isHeld throws.
    fun lockStatus(): Map<LockKind, Boolean> = LockKind.entries.associateWith { kind ->
        locks[kind]?.let { lock -> safe(lock::isHeld) } ?: false
    }

    private fun microphoneWanted(): Boolean =
        safe { platform.microphoneTypeSupported } && safe(wantsMicrophone)

    private fun enterForeground(allowMicrophone: Boolean): Boolean {
        val plans = ForegroundRules.attempts(
            fineLocation = safe(platform::hasFineLocation),
            recordAudio = safe(platform::hasRecordAudio),
            microphoneAllowed = allowMicrophone,
        )
        // Plans are tried in the order ForegroundRules returns them; the first one the platform
        // accepts wins, and refused plans are only reported.
        for (types in plans) {
            try {
                platform.enterForeground(types, stateText)
            } catch (error: Exception) {
                emit(ShellEvent.ForegroundAttempt(types, accepted = false, error = describe(error)))
                continue
            }
            currentTypes = types
            isForeground = true
            lastPostedText = stateText
            emit(ShellEvent.ForegroundAttempt(types, accepted = true))
            return true
        }
        return false
    }

    private fun acquireLocks() {
        // Each kind has its own try, so one failure does not block the others; a lock already held
        // is not acquired again and emits no event.
        for (kind in LockKind.entries) try {
            val lock = locks.getOrPut(kind) { platform.lock(kind) }
            if (!lock.isHeld) {
                lock.acquire()
                emit(ShellEvent.LockAcquired(kind))
            }
        } catch (error: Exception) {
            // Only a CPU lock failure stalls projection with the screen off. The other kinds keep going.
            emit(ShellEvent.LockFailed(kind, describe(error), projectionStallsWithScreenOff = kind == LockKind.CPU))
        }
    }

    private fun releaseLocks() {
        for (lock in locks.values) try {
            if (lock.isHeld) lock.release()
        } catch (_: Exception) {}
        emit(ShellEvent.LocksReleased)
    }

    private fun stopSessionOnce() {
        // Skips when start was never called, for example onDestroy before any start, and on every
        // call after the first.
        if (!sessionStartCalled || sessionStopCalled) return
        sessionStopCalled = true
        try {
            session.stop()
        } catch (error: Exception) {
            emit(ShellEvent.SessionStopFailed(describe(error)))
        }
    }

    private fun finish() {
        finished = true
        stopServiceQuietly()
    }

    private fun stopServiceQuietly() {
        try {
            platform.stopService()
        } catch (_: Exception) {}
    }

    // An exception from a capability or permission check reads as false.
    private fun safe(read: () -> Boolean): Boolean = try { read() } catch (_: Exception) { false }

    private fun emit(event: ShellEvent) = listener(event)

    private fun describe(error: Exception): String =
        "${error.javaClass.simpleName}: ${error.message ?: "no message"}"
}
