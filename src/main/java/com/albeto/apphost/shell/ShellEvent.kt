/*
 * A closed set of immutable values for reporting shell outcomes: a start or repeat start,
 * foreground entry and its refusal, notification, lock and session failures, stop requests from
 * two sources, and teardown. Because the interface is sealed, a when over it can be exhaustive.
 */
package com.albeto.apphost.shell

sealed interface ShellEvent {
    data object Started : ShellEvent

    data object AlreadyRunning : ShellEvent

    data class Destroyed(
        val sessionWasStarted: Boolean,
    ) : ShellEvent

    /**
     * Records which foreground types were requested and whether entry was accepted; error defaults
     * to null, so it can be omitted.
     */
    data class ForegroundAttempt(
        val types: Set<ForegroundType>,
        val accepted: Boolean,
        val error: String? = null,
    ) : ShellEvent

    data class MicrophoneTypeResult(
        val accepted: Boolean,
    ) : ShellEvent

    data object ForegroundRefused : ShellEvent

    data class NotificationFailed(
        val error: String,
    ) : ShellEvent

    data class LockAcquired(
        val kind: LockKind,
    ) : ShellEvent

    data class LockFailed(
        val kind: LockKind,
        val error: String,
        val projectionStallsWithScreenOff: Boolean,
    ) : ShellEvent

    data class SessionStartFailed(
        val error: String,
    ) : ShellEvent

    data object StopTappedInNotification : ShellEvent

    data object StopRequestedByApplication : ShellEvent

    data object LocksReleased : ShellEvent

    data class SessionStopFailed(
        val error: String,
    ) : ShellEvent
}
