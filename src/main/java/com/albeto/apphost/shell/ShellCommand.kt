package com.albeto.apphost.shell

/**
 * Transport-independent command delivered to the resident shell.
 *
 * Only [Stop] runs destructive cleanup. A missing or unknown action becomes a
 * [Start].
 */
sealed interface ShellCommand {
    /**
     * The defaults describe an ordinary start from the app that carries an intent.
     */
    data class Start(
        val hasRequest: Boolean = true,
        val redelivered: Boolean = false,
        val fromBackground: Boolean = false,
    ) : ShellCommand

    /**
     * The origin only selects which event is emitted. Both origins finish the shell.
     */
    data class Stop(val origin: StopOrigin) : ShellCommand
}
