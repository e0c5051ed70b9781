/*
 * Turns events from the service shell, the microphone and the handlebar capture into English log
 * lines. Service and microphone lines carry the AA tag, and button lines carry the BTN tag. shell
 * and capture return null for events that should produce no line, and callers apply the result
 * with `?.let(log)`. Each mapping is a `when` expression, which must cover every case, so a new
 * event or enum constant will not compile until it is given a line or a null.
 */
package br.com.albeto.projection.cleanhost

import com.albeto.apphost.handlebar.CaptureEvent
import com.albeto.apphost.handlebar.CaptureStyle
import com.albeto.apphost.mic.MicEvent
import com.albeto.apphost.mic.MicOpenFailure
import com.albeto.apphost.mic.MicRoute
import com.albeto.apphost.shell.ForegroundType
import com.albeto.apphost.shell.LockKind
import com.albeto.apphost.shell.ShellEvent

/**
 * Transforma os eventos do host em linhas de log.
 */
object CleanHostLog {
    /**
     * Prefixes Android Auto service and microphone lines.
     */
    const val AA_TAG = "[AA]"

    /**
     * Prefixes handlebar button lines.
     */
    const val BTN_TAG = "[BTN]"

    /**
     * These fixed lines are public constants, so other code can log the same text.
     */
    const val ALREADY_STARTED = "$AA_TAG receiver already started"

    const val FOREGROUND_REFUSED =
        "$AA_TAG could not start in the foreground; stopping"

    const val STOP_BY_APP = "$AA_TAG stop requested by the app"

    const val STOP_BY_NOTIFICATION = "$AA_TAG Stop tapped in the notification"

    /** A linha para o serviço. `null`: sem linha. */
    fun shell(event: ShellEvent): String? = when (event) {
        is ShellEvent.ForegroundAttempt ->
            if (event.accepted) {
                "$AA_TAG foreground service running as ${types(event.types)}"
            } else {
                "$AA_TAG foreground start as ${types(event.types)} refused: ${event.error ?: ""}"
            }

        // This reuses the public constant, so the shell event and any direct use of the constant
        // log identical text.
        ShellEvent.ForegroundRefused -> FOREGROUND_REFUSED

        // Started, LocksReleased and Destroyed produce no line.
        ShellEvent.Started -> null

        ShellEvent.AlreadyRunning -> ALREADY_STARTED

        is ShellEvent.SessionStartFailed -> "$AA_TAG failed to start the session: ${event.error}"

        is ShellEvent.SessionStopFailed -> "$AA_TAG stopping the session failed: ${event.error}"

        ShellEvent.StopRequestedByApplication -> STOP_BY_APP

        ShellEvent.StopTappedInNotification -> STOP_BY_NOTIFICATION

        is ShellEvent.LockAcquired -> "$AA_TAG ${lock(event.kind)} lock held"

        is ShellEvent.LockFailed -> {
            // The warning is appended only when the event reports that the projection stalls with
            // the screen off. For example, a failed CPU lock with that flag gives "...: error —
            // the projection may stall with the screen off".
            val warn = if (event.projectionStallsWithScreenOff) " — the projection may stall with the screen off" else ""
            "$AA_TAG could not acquire the ${lock(event.kind)} lock: ${event.error}$warn"
        }

        ShellEvent.LocksReleased -> null

        is ShellEvent.MicrophoneTypeResult ->
            "$AA_TAG microphone type for the foreground service: ${if (event.accepted) "granted" else "refused"}"

        is ShellEvent.NotificationFailed -> "$AA_TAG could not update the notification: ${event.error}"

        is ShellEvent.Destroyed -> null
    }

    /**
     * Names are joined in the set's iteration order. For example, CONNECTED_DEVICE and MICROPHONE
     * give "connected device + microphone", and an empty set gives an empty string.
     */
    private fun types(types: Set<ForegroundType>): String = types.joinToString(" + ") {
        when (it) {
            ForegroundType.CONNECTED_DEVICE -> "connected device"
            ForegroundType.MICROPHONE -> "microphone"
            ForegroundType.LOCATION -> "location"
        }
    }

    /**
     * Gives readable names for the lock kinds used in acquire and failure lines.
     */
    private fun lock(kind: LockKind): String = when (kind) {
        LockKind.CPU -> "CPU"
        LockKind.WIFI_LOW_LATENCY -> "Wi-Fi low-latency"
        LockKind.WIFI_HIGH_PERFORMANCE -> "Wi-Fi high-performance"
    }

    /**
     * Unlike shell and capture, this always returns a line.
     */
    fun microphone(event: MicEvent): String = when (event) {
        is MicEvent.Opened ->
            "$AA_TAG microphone open for Android Auto (${if (event.route == MicRoute.BLUETOOTH_HEADSET) "headset" else "phone"})"
        is MicEvent.OpenFailed -> {
            // Each open-failure reason gets its own short explanation.
            val reason = when (event.reason) {
                MicOpenFailure.PERMISSION_MISSING -> "no microphone permission"
                MicOpenFailure.RECORDER_NOT_INITIALISED -> "the recorder did not initialise (busy?)"
                MicOpenFailure.START_FAILED -> "recording did not start"
            }
            "$AA_TAG microphone not available: $reason"
        }
        is MicEvent.RoutingFailed -> "$AA_TAG headset microphone not available — using the phone's"
        // This line notes that recording is still attempted after the service refuses the
        // microphone type.
        MicEvent.MicrophoneTypeRefused -> "$AA_TAG microphone type refused for the service — trying to record anyway"
        is MicEvent.BlocksSent -> "$AA_TAG microphone blocks sent: ${event.total}"
        is MicEvent.BlocksDropped -> "$AA_TAG microphone blocks dropped: ${event.total}"
        is MicEvent.Stopped -> "$AA_TAG microphone closed (${event.reason.name.lowercase()}, sent=${event.sent}, dropped=${event.dropped})"
    }

    // -- Botões -----------------------------------------------------------

    /** A linha para o log. `null`: sem linha. */
    fun capture(event: CaptureEvent): String? = when (event) {
        // Bluetooth off and on lines tell the rider whether buttons are being captured.
        CaptureEvent.BluetoothOff ->
            "$BTN_TAG Bluetooth off — handlebar buttons will not be captured"

        CaptureEvent.BluetoothTurnedOn ->
            "$BTN_TAG Bluetooth turned on — capturing handlebar buttons now"

        is CaptureEvent.CaptureOn -> {
            // Only CALM reads as calm; any other style reads as audio focus.
            val how = if (event.style == CaptureStyle.CALM) "calm" else "audio focus"
            "$BTN_TAG handlebar capture on ($how)"
        }

        CaptureEvent.CaptureOff ->
            "$BTN_TAG handlebar capture off"

        // This is logged when the media session is announced to the dash again.
        CaptureEvent.Reannounced ->
            "$BTN_TAG media session announced to the dash again"

        // This is logged when the announcement is skipped because the dash never received video.
        CaptureEvent.ReannounceSkipped ->
            "$BTN_TAG the dash never got video — media session not announced again"

        is CaptureEvent.OtherPlayerStarted ->
            "$BTN_TAG another player started — taking the buttons back in ${event.restartInMs} ms"

        // This follows the OtherPlayerStarted delay, once the buttons have been taken back.
        CaptureEvent.SilentAudioRestarted ->
            "$BTN_TAG buttons taken back"

        is CaptureEvent.FocusRequested ->
            "$BTN_TAG audio focus ${if (event.granted) "granted" else "refused"}"

        is CaptureEvent.FocusLost ->
            "$BTN_TAG audio focus lost (${event.change.name.lowercase()}) — asking again in ${event.reclaimInMs} ms"

        // This is logged when audio focus is requested again after being lost.
        CaptureEvent.FocusReclaimed ->
            "$BTN_TAG audio focus asked again"

        is CaptureEvent.KeyAccepted -> null

        is CaptureEvent.TransportForwarded ->
            "$BTN_TAG dash card ${event.command.name.lowercase()} → player ${event.action.name.lowercase()}"

        is CaptureEvent.TransportIgnored ->
            "$BTN_TAG dash card ${event.command.name.lowercase()} ignored"

        is CaptureEvent.PlatformCallFailed ->
            "$BTN_TAG ${event.what} failed: ${event.error}"

        // This is the last capture line, logged on shutdown.
        CaptureEvent.ShutDown ->
            "$BTN_TAG handlebar capture stopped"
    }
}
