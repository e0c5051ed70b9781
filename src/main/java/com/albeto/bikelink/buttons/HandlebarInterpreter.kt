/*
 * Turns media commands into handlebar events: play/pause-type presses are counted into one
 * Enter(count), while track and seek commands flush any pending count before their arrow event.
 * The count is only emitted by a later call, so callers must poll onTick, for example at
 * deadlineMs.
 */
package com.albeto.bikelink.buttons

class HandlebarInterpreter(private val timings: HandlebarTimings = HandlebarTimings()) {
    private var presses = 0
    private var lastPressAt = 0L

    val deadlineMs: Long?
        get() = if (presses == 0) null else lastPressAt + timings.decideAfterMs

    fun onCommand(command: MediaCommand, nowMs: Long): List<HandlebarEvent> =
        when (command) {
            MediaCommand.NEXT_TRACK, MediaCommand.FAST_FORWARD ->
                onTick(nowMs) + HandlebarEvent.ArrowDown
            MediaCommand.PREVIOUS_TRACK, MediaCommand.REWIND ->
                onTick(nowMs) + HandlebarEvent.ArrowUp
            MediaCommand.PAUSE,
            MediaCommand.PLAY,
            MediaCommand.PLAY_PAUSE,
            MediaCommand.HEADSET_HOOK -> onEnter(nowMs)
        }

    fun onTick(nowMs: Long): List<HandlebarEvent> {
        // With the defaults, presses at 0 and 200 flush as Enter(2) at 650.
        if (presses == 0 || nowMs - lastPressAt < timings.decideAfterMs) return emptyList()
        return flush()
    }

    private fun onEnter(nowMs: Long): List<HandlebarEvent> {
        val due = onTick(nowMs)
        // Drops a press that comes within duplicateWithinMs of the last counted one.
        val isDuplicate = presses > 0 && nowMs - lastPressAt < timings.duplicateWithinMs
        if (isDuplicate) return due

        presses += 1
        lastPressAt = nowMs
        return if (presses >= timings.maxPresses) due + flush() else due
    }

    private fun flush(): List<HandlebarEvent> {
        val event = HandlebarEvent.Enter(presses)
        presses = 0
        return listOf(event)
    }
}
