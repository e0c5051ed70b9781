package com.albeto.apphost.shell

import android.app.Service

/**
 * running and session are handed to the core, which sets running around session start and clears
 * it on failure or destroy.
 */
class ShellConfig(
    val serviceClass: Class<out Service>,
    /** Flag set while this shell's ShellSession is running. */
    val running: RunningState,
    val session: ShellSession,
    val channelId: String,
    val channelName: CharSequence,
    val notificationId: Int,
    val smallIconRes: Int,
    val title: CharSequence,
    val initialStateText: String,
    val stopLabel: CharSequence,
    /** Whether this shell's session will ever need the microphone. */
    val wantsMicrophone: () -> Boolean = { true },
    val flushLog: () -> Unit = {},
    /** Receives every shell event. */
    val listener: (ShellEvent) -> Unit,
)
