/*
 * Wraps a ProjectionServiceDelegate so a Service can forward onCreate, onStartCommand and
 * onDestroy to it, with the notification settings and the session start and stop callbacks fixed
 * in one ShellConfig. Start intents go through ShellCommands.translate. When that yields a shell
 * action, the delegate gets a copy of the intent carrying that action and its origin extras. The
 * RunningState in the companion object is shared by every instance; onCreate subscribes
 * onRunningChanged to it and onDestroy cancels that subscription. Shell events become log lines,
 * and AlreadyRunning also calls onAlreadyRunning.
 */
package br.com.albeto.projection.cleanhost

import android.app.Service
import android.content.Intent
import com.albeto.apphost.shell.ProjectionServiceDelegate
import com.albeto.apphost.shell.RunningState
import com.albeto.apphost.shell.ShellConfig
import com.albeto.apphost.shell.ShellEvent
import com.albeto.apphost.shell.ShellSession
import com.albeto.apphost.time.Cancellable

/**
 * The clean tree's service shell: forwards the service lifecycle to [delegate], translates the
 * incoming start commands and reports the shell events to [log].
 */
class CleanServiceShell(
    private val service: Service,
    private val log: (String) -> Unit,
    initialStateText: String,
    startSession: () -> Unit,
    stopSession: () -> Unit,
    private val onRunningChanged: (Boolean) -> Unit,
    /** Called when a start meets an already-running session. */
    private val onAlreadyRunning: () -> Unit,
) {
    companion object {
        /**
         * Living in the companion object, this one RunningState is shared by the delegate's config
         * and the subscription of every instance.
         */
        val running = RunningState()
    }

    private val delegate = ProjectionServiceDelegate(
        service,
        ShellConfig(
            serviceClass = service.javaClass,
            running = running,
            session = object : ShellSession {
                override fun start() = startSession()
                override fun stop() = stopSession()
            },
            channelId = "albeto_projection",
            channelName = "Painel da moto",
            notificationId = 2,
            smallIconRes = android.R.drawable.ic_menu_compass,
            title = "SK Rider \u2014 painel",
            initialStateText = initialStateText,
            stopLabel = "Parar",
            listener = ::onEvent,
        ),
    )

    private var runningWatch: Cancellable? = null

    fun onCreate() {
        // The listener is attached before the delegate is created, so a running change made during
        // delegate.onCreate already reaches onRunningChanged.
        runningWatch = running.addListener(onRunningChanged)
        delegate.onCreate()
    }

    fun onStartCommand(intent: Intent?, flags: Int, appStopAction: String, stopFromApp: Boolean): Int {
        if (intent == null) {
            // A null intent skips translation and reaches the delegate unchanged.
            return delegate.onStartCommand(null, flags)
        }
        val command = ShellCommands.translate(
            action = intent.action,
            appStopAction = appStopAction,
            stopFromApp = stopFromApp,
            startedFromBackground = (intent.flags and Intent.FLAG_FROM_BACKGROUND) != 0,
        )
        // When the action maps to a shell command, hand the delegate a copy carrying that command.
        val delivered = if (command.action == null) {
            intent
        } else {
            // Intent(intent) copies extras and flags, so the caller's intent keeps its own action;
            // STOP_ORIGIN is added only when the command carries one.
            Intent(intent).setAction(command.action).apply {
                putExtra("com.albeto.apphost.extra.FROM_BACKGROUND", command.fromBackground)
                command.stopOrigin?.let { putExtra("com.albeto.apphost.extra.STOP_ORIGIN", it) }
            }
        }
        return delegate.onStartCommand(delivered, flags)
    }

    fun onDestroy() {
        // The delegate stops before the subscription is cancelled, so running changes made while
        // it stops are still reported.
        delegate.onDestroy()
        runningWatch?.cancel()
        runningWatch = null
    }

    fun setStateText(text: String) = delegate.setStateText(text)

    fun allowMicrophoneNow(): Boolean = delegate.allowMicrophoneNow()

    private fun onEvent(event: ShellEvent) {
        // If CleanHostLog.shell returns null nothing is logged, but AlreadyRunning still triggers
        // the callback.
        CleanHostLog.shell(event)?.let(log)
        if (event == ShellEvent.AlreadyRunning) onAlreadyRunning()
    }
}
