package com.albeto.apphost.shell

import android.app.Service
import android.content.Context
import android.content.Intent

object ProjectionServiceControl {
    /** Starts the service as a foreground service. */
    const val ACTION_START: String = "com.albeto.apphost.action.START"

    /** Stops the current shell or permanently finishes an idle shell. */
    const val ACTION_STOP: String = "com.albeto.apphost.action.STOP"

    /** Identifies a start intended to be created from background code. */
    const val EXTRA_FROM_BACKGROUND: String =
        "com.albeto.apphost.extra.FROM_BACKGROUND"

    /** Carries the stop origin read by [parse]. */
    const val EXTRA_STOP_ORIGIN: String = "com.albeto.apphost.extra.STOP_ORIGIN"

    /** Starts the shell service in the foreground. */
    fun start(
        context: Context,
        serviceClass: Class<out Service>,
        fromBackground: Boolean = false,
    ) {
        val intent = Intent(context, serviceClass)
            .setAction(ACTION_START)
            .putExtra(EXTRA_FROM_BACKGROUND, fromBackground)
        // A service started this way must call startForeground soon after, or the system stops the
        // app. The START action therefore always enters the foreground first.
        context.startForegroundService(intent)
    }

    /**
     * Delivers the stop action to the service.
     *
     * Returns `false` when the service cannot be started to receive it.
     */
    fun stop(context: Context, serviceClass: Class<out Service>): Boolean =
        try {
            // startService throws IllegalStateException when the app may not start services from
            // the background. The stop is then not delivered, and the caller gets false.
            context.startService(
                stopIntent(context, serviceClass, StopOrigin.APPLICATION),
            )
            true
        } catch (_: IllegalStateException) {
            false
        }

    internal fun stopIntent(
        context: Context,
        serviceClass: Class<out Service>,
        origin: StopOrigin,
    ): Intent =
        Intent(context, serviceClass)
            .setAction(ACTION_STOP)
            .putExtra(EXTRA_STOP_ORIGIN, origin.name)

    /**
     * Classifies the outer command channel. Only [ACTION_STOP] produces a
     * stop. A null intent becomes a start without a request; unknown actions
     * become a start treated as coming from the background.
     */
    internal fun parse(intent: Intent?, flags: Int): ShellCommand {
        if (intent == null) return ShellCommand.Start(hasRequest = false)
        if (intent.action == ACTION_STOP) {
            // Any origin other than NOTIFICATION, including a missing or unrecognised extra,
            // counts as an application stop.
            val origin = if (intent.getStringExtra(EXTRA_STOP_ORIGIN) == StopOrigin.NOTIFICATION.name) {
                StopOrigin.NOTIFICATION
            } else {
                StopOrigin.APPLICATION
            }
            return ShellCommand.Stop(origin)
        }
        // Only an ACTION_START with the extra set to true counts as a background start.
        val explicitBackgroundStart = intent.action == ACTION_START &&
            intent.getBooleanExtra(EXTRA_FROM_BACKGROUND, false)
        // Any other action counts as background too. So START without the extra gives false, START
        // with true gives true, and an unknown action gives true.
        return ShellCommand.Start(
            hasRequest = true,
            redelivered = flags and Service.START_FLAG_REDELIVERY != 0,
            fromBackground = intent.action != ACTION_START || explicitBackgroundStart,
        )
    }
}
