package br.com.albeto.projection.cleanhost

import com.albeto.apphost.shell.StopOrigin

/**
 * The command this service answers, translated into the shell's own actions. The shell's own start and
 * stop pass through with no action; the app's stop becomes the shell's stop with its origin; anything
 * else starts the shell.
 */
internal object ShellCommands {

    /**
     * @param stopFromApp whether the stop was requested by the application rather than the notification.
     * @param startedFromBackground whether THIS start comes from the background.
     */
    fun translate(
        action: String?,
        appStopAction: String,
        stopFromApp: Boolean,
        startedFromBackground: Boolean,
    ): Translation = when (action) {
        "com.albeto.apphost.action.STOP", "com.albeto.apphost.action.START" -> Translation(null)
        // Checked after the shell's own actions, so an appStopAction equal to one of those strings
        // passes through with no action. The origin is carried as the enum's name.
        appStopAction -> Translation("com.albeto.apphost.action.STOP", stopOrigin = (if (stopFromApp) StopOrigin.APPLICATION else StopOrigin.NOTIFICATION).name)
        else -> Translation("com.albeto.apphost.action.START", fromBackground = startedFromBackground)
    }

    /**
     * A null action means nothing is forwarded. A null incoming action falls to the else branch
     * and becomes a start.
     */
    data class Translation(val action: String?, val fromBackground: Boolean = false, val stopOrigin: String? = null)
}
